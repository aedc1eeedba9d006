/*
 * Robolectric tests of PostCardService posting a card made from a JPEG in the app cache dir. On
 * success it reports CardPosted with the request key, leaves no rows in PostPhotoListAdapter,
 * keeps one gallery copy whose description holds the tags, and makes the card readable from the
 * server. On failure it reports CardPostFailed and leaves a row whose retry button starts the
 * service again, and the retry keeps the gallery count at one. Two handlers feed one message list,
 * which run clears and then fills by idling the main looper. Native graphics mode lets writeSource
 * encode a real bitmap to the file.
 */
package mobi.fenririx.mobile.ui.feed;

import static mobi.fenririx.mobile.AppTests.API;
import static mobi.fenririx.mobile.AppTests.galleryCount;
import static mobi.fenririx.mobile.AppTests.newestGalleryDescription;
import static mobi.fenririx.mobile.AppTests.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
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

import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.CardPostFailed;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/**
 * Posting a card: it reaches the server, leaves the feed's upload rows and keeps one copy in the gallery; a
 * failed one offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostCardTest {
    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * Set in setUp to the application, which builds the service intents and the adapter's views.
     */
    private Application app;
    /**
     * The JPEG a card is made from. setUp deletes it so each test decides whether it exists when a
     * post runs.
     */
    private File source;
    /**
     * Shared by both handlers. run returns the first message either one adds, so it is whichever
     * result arrives first.
     */
    private final List<Message> messages = new ArrayList<Message>();
    /**
     * Typed by the CardPosted class; it only appends the message for run to pick up.
     */
    private final Handler<CardPosted> posted = new Handler<CardPosted>(CardPosted.class) {
        @Override
        protected void handle(CardPosted message) {
            messages.add(message);
        }
    };
    /**
     * The same as the handler above, but for CardPostFailed.
     */
    private final Handler<CardPostFailed> failed = new Handler<CardPostFailed>(CardPostFailed.class) {
        @Override
        protected void handle(CardPostFailed message) {
            messages.add(message);
        }
    };

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        source = new File(app.getCacheDir(), "source.jpg");
        // The failure test depends on this: its first post must find no source file.
        source.delete();
    }

    private void writeSource() throws Exception {
        // A 200 by 150 solid green bitmap, saved as JPEG at quality 90, gives the service a real
        // image file to read.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(source));
    }

    /** Runs the service on the request, as Android would, until it tells how the post went. */
    private Message run(Intent request) throws Exception {
        // Cleared first, so a message left over from an earlier run is not taken as this run's
        // result.
        messages.clear();
        // Creates the service and delivers a single start command with flags 0 and start id 1.
        Robolectric.buildService(PostCardService.class, request).create().startCommand(0, 1);
        // Up to 400 rounds of 25 ms, about 10 seconds. The main looper is idled each round so
        // results posted there reach the handlers. If nothing arrives, messages.get(0) below
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 400 && messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs any main-thread work queued along with the result, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return messages.get(0);
    }

    /**
     * With original true the source file itself is what gets posted, which the failure test uses
     * while the file is missing.
     */
    private Intent post(boolean original) {
        CardData card = new CardData();
        card.source = Uri.parse(source.getPath());
        card.tags = "sea,sunset";
        PostCardParams params = new PostCardParams(false, true, true);
        params.postOriginal = original;
        // Action 0 starts a post. request_id comes back as requestKey in CardPosted.
        return new Intent(app, PostCardService.class).putExtra("action", 0).putExtra("card", card)
                .putExtra("params", params).putExtra("request_id", "request-1");
    }

    @Test
    public void postedCardReachesServerAndLeavesTheUploadRows() throws Exception {
        writeSource();
        // The adapter is built before the post, so its row count afterwards shows whether the
        // upload row went away.
        PostPhotoListAdapter rows = new PostPhotoListAdapter(app);

        CardPosted result = (CardPosted) run(post(false));
        assertEquals("request-1", result.requestKey);
        assertEquals(0, rows.getCount());
        assertEquals(1, galleryCount());
        // The single gallery copy's description is JSON holding only the tags.
        assertEquals("{\"tags\":\"sea,sunset\"}", newestGalleryDescription());
        // Reads the card back from the server by the id the result returned, to check that both
        // the id and a tag arrived.
        String served = App.getHttpClient().execute("http://photos.example/api/v4/cards/" + result.postedCardId,
                new StringResult());
        assertTrue(served, served.contains("\"id\":\"" + result.postedCardId + "\"") && served.contains("sunset"));
    }

    @Test
    public void failedPostOffersRetryThatPostsIt() throws Exception {
        // No writeSource here: the file stays absent, so the first post has to fail.
        PostPhotoListAdapter rows = new PostPhotoListAdapter(app);

        // The original picture is posted, and it is missing.
        assertTrue(run(post(true)) instanceof CardPostFailed);
        // One row is left after the failure, and its view shows the upload-failed label.
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, new FrameLayout(app));
        assertEquals(View.VISIBLE, row.findViewById(R.id.uploadFailed_label).getVisibility());
        row.findViewById(R.id.retry).performClick();
        // The retry button starts the service again with action 1 instead of 0.
        Intent retry = startedService(app, PostCardService.class);
        assertEquals(1, retry.getIntExtra("action", -1));

        // Once the file exists, the retried post succeeds, reports the source path as fileName,
        // and its row leaves the adapter.
        writeSource();
        assertEquals(source.getPath(), ((CardPosted) run(retry)).fileName);
        assertEquals(0, rows.getCount());

        // A rendered card is kept in the gallery, and its upload fails (the server has ended the session):
        // the retry posts it and keeps no second copy.
        App.getHttpClient().executeDelete(API + "/sessions", new StringResult());
        assertTrue(run(post(false)) instanceof CardPostFailed);
        // The failed upload still leaves exactly one gallery copy.
        assertEquals(1, galleryCount());
        rows.getView(0, null, new FrameLayout(app)).findViewById(R.id.retry).performClick();
        // Retrying from the row posts the card, and the count staying at one shows the retry
        // reused the kept copy.
        assertTrue(run(startedService(app, PostCardService.class)) instanceof CardPosted);
        assertEquals(1, galleryCount());
    }
}
