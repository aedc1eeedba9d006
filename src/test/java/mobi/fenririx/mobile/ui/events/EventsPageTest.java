/*
 * Robolectric tests that build likes, follows, posts and a comment on the server StubServer runs,
 * open MainActivity on its events page, and check the rows' messages, icons, time stamps and taps,
 * and the reload after a push broadcast. makeEvents has to run before openEvents so that the
 * page's first load already finds the events. Rows are read only after layout forces the window to
 * a 480 by 3000 frame, which makes enough rows exist as ListView children for getChildAt and the
 * views() lookups. The row helpers turn a message's position into a child index, so they assume
 * each child of the list holds exactly one message view.
 */
package mobi.fenririx.mobile.ui.events;

import static mobi.fenririx.mobile.AppTests.openMain;
import static mobi.fenririx.mobile.AppTests.post;
import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.front.FrontTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.common.GcmIntentServiceValentine;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.front.FrontTests;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.mobile.ui.profile.ProfileSegmentAbstract;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The events page of MainActivity: what the server's likes, follows, posts and comments make of it. */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * Eve's card, set by makeEvents; the push test likes it again as Petra, and the tap test
     * expects its id in the FeedDetailsActivity intent.
     */
    private BCCard myCard;
    /**
     * Oscar's uid, set by makeEvents and compared with the BCUser handed to ProfileActivity.
     */
    private String oscar;

    @Before
    public void setUp() {
        // Runs before every test, so the HTTP calls in makeEvents and in the page itself have a
        // server to reach.
        StubServer.ensureStarted();
    }

    /** The app's user, who posted a card that Oscar liked and a Facebook user commented; Oscar follows him and he Oscar, who posted. */
    private void makeEvents() throws Exception {
        // Eve's uid builds the followers path and the commenter's access token below.
        BCUser me = AppTests.logIn("Eve");
        HttpClient other = AppTests.otherUser("Oscar");
        oscar = AppTests.uid(other);
        // Oscar follows Eve, which gives one of the two "Oscar" rows.
        post(other, "/users/" + me.uid + "/followers");
        myCard = FrontTests.postCard(App.getHttpClient());
        // Oscar likes Eve's card, which gives the other "Oscar" row; it is newer than the follow,
        // so it shows first.
        post(other, "/cards/" + myCard.id + "/likes");
        // Eve follows Oscar, so his card posted below reaches her as "Oscar posted a photo".
        post(App.getHttpClient(), "/users/" + oscar + "/followers");
        FrontTests.postCard(other);
        // The comment goes through a new HttpClient rather than the app's own, with an access
        // token built from Eve's uid; its row must end in " commented on your photo".
        HttpPost comment = new HttpPost("https://graph.facebook.com/" + myCard.id + "/comments");
        comment.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("access_token", "commenter" + me.uid),
                new BasicNameValuePair("message", "Nice"))));
        // Consuming the entity reads the response to its end, so the connection is free for the
        // next request.
        new HttpClient(App.context()).client().execute(comment).getEntity().consumeContent();
    }

    /**
     * Re-lays out the window on each poll and waits until at least that many row views exist;
     * openEvents(7) returns once seven rows are children of the list.
     */
    private static MainActivity openEvents(final int rows) throws Exception {
        final MainActivity activity = openMain(MainActivity.PAGE_ID_EVENTS);
        waitFor(() -> {
            layout(activity);
            return list(activity).getChildCount() >= rows;
        });
        return activity;
    }

    private static void layout(MainActivity activity) {
        // Idle first: the window's own traversal would lay it out again at the screen's height.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // The exact 3000-pixel height lets many rows be attached at once; a screen-sized layout
        // would leave later rows without views.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    /** The events page's list (the other pages have lists of the same id). */
    private static ListView list(MainActivity activity) {
        // Several pages carry a list with this id; the first one backed by this package's
        // ListAdapter is the events list, and an AssertionError fails the test if none is found.
        for (View list : views(activity.getWindow().getDecorView(), R.id.list)) {
            if (((ListView) list).getAdapter() instanceof ListAdapter) {
                return (ListView) list;
            }
        }
        throw new AssertionError("no events list");
    }

    /** The texts of the rows' messages, top down. */
    private static List<String> messages(ListView list) {
        // Positions in this list are the ones that row() and the tests use as child indexes.
        List<String> texts = new ArrayList<String>();
        for (View message : views(list, R.id.message)) {
            texts.add(((TextView) message).getText().toString());
        }
        return texts;
    }

    /** The row whose message reads the text. */
    private static View row(ListView list, String text) {
        // The failure message lists every row's text, so a missing event shows what was there
        // instead.
        int index = messages(list).indexOf(text);
        assertTrue(text + " in " + messages(list), index >= 0);
        return list.getChildAt(index);
    }

    @Test
    public void theServersEventsShowWithTheirTextsIconsAndTimesAndAPushRefreshes() throws Exception {
        makeEvents();
        // Seven rows are the least the events from makeEvents are expected to produce.
        MainActivity activity = openEvents(7);
        ListView list = list(activity);
        List<String> texts = messages(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Oscar posted a photo", "Oscar",
                "Photographer 1\nYou have a new achievement!", "Welcome to the game of likes!")));
        assertEquals(2, java.util.Collections.frequency(texts, "Oscar")); // the like and the follow
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.endsWith(" commented on your photo")));
        // A like and a follow carry their marks; a post none. A fresh event is "now".
        View posted = row(list, "Oscar posted a photo");
        // INVISIBLE rather than GONE: the post row keeps the icon's space but shows nothing.
        assertEquals(View.INVISIBLE, posted.findViewById(R.id.event_icon).getVisibility());
        assertEquals("now", ((TextView) posted.findViewById(R.id.timeStamp)).getText().toString());
        // The first and last "Oscar" rows are the like and the follow; both must show their icon.
        for (View liked : Arrays.asList(list.getChildAt(texts.indexOf("Oscar")), list.getChildAt(texts.lastIndexOf("Oscar")))) {
            assertEquals(View.VISIBLE, liked.findViewById(R.id.event_icon).getVisibility());
        }

        // A push makes the page ask again: a new like shows, and the notifications are cleared.
        while (shadowOf(activity).getNextStartedService() != null) {
            // the services that the start began
        }
        // The loop above drains the services queued at start, so the getNextStartedService call
        // after the broadcast returns only what the push caused; Petra's new like is the event
        // that the reload has to show.
        post(AppTests.otherUser("Petra"), "/cards/" + myCard.id + "/likes");
        // The page listens for this broadcast action and then asks the server again.
        activity.sendBroadcast(new Intent("mobi.fenririx.mobile.common.GcmIntentService.PUSH_RECEIVED"));
        waitFor(() -> {
            layout(activity);
            return messages(list(activity)).contains("Petra");
        });
        // After the reload the page starts GcmIntentServiceValentine with the action that clears
        // notifications.
        Intent cleared = shadowOf(activity).getNextStartedService();
        assertEquals(GcmIntentServiceValentine.class.getName(), cleared.getComponent().getClassName());
        assertEquals("enlever_notificaions", cleared.getAction());
    }

    @Test
    public void tapsOpenTheUserTheCardOrOnesAchievements() throws Exception {
        makeEvents();
        MainActivity activity = openEvents(7);
        ListView list = list(activity);

        // Tapping a post row opens the poster's profile with the BCUser in the "BCUSER" extra.
        row(list, "Oscar posted a photo").performClick();
        assertEquals(oscar, ((BCUser) started(activity, ProfileActivity.class).getParcelableExtra("BCUSER")).uid);

        // Newest first: Oscar's like, then his follow.
        list.getChildAt(messages(list).indexOf("Oscar")).findViewById(R.id.right_icon).performClick();
        // The like row's right icon opens the liked card, Eve's own card, in FeedDetailsActivity.
        assertEquals(myCard.id, ((BCCard) started(activity, FeedDetailsActivity.class).getParcelableExtra("feed_item")).id);
        // The last "Oscar" row is the follow; tapping the row itself opens Oscar's profile.
        list.getChildAt(messages(list).lastIndexOf("Oscar")).performClick();
        assertEquals(oscar, ((BCUser) started(activity, ProfileActivity.class).getParcelableExtra("BCUSER")).uid);

        // The achievement row's left icon reopens MainActivity on its profile page, with tab 3 and
        // FLAG_ACTIVITY_CLEAR_TOP set.
        row(list, "Photographer 1\nYou have a new achievement!").findViewById(R.id.left_icon).performClick();
        Intent achievements = started(activity, MainActivity.class);
        assertEquals(MainActivity.PAGE_ID_PROFILE, achievements.getIntExtra("page", -1));
        assertEquals(3, achievements.getIntExtra(ProfileSegmentAbstract.EXTRA_SHOW_TAB, -1));
        assertTrue((achievements.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void timeStampsGoFromNowToMinutesTheClockYesterdayAndADate() throws Exception {
        // A fresh user with no social events; openEvents(1) only waits for the page's first row
        // before the test swaps in its own data.
        AppTests.logIn("Clock");
        MainActivity activity = openEvents(1);
        ListView list = list(activity);
        long now = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Today's local midnight, the boundary between "yesterday" and today.
        long midnight = today.getTimeInMillis();
        Calendar lastYear = Calendar.getInstance();
        lastYear.set(Calendar.YEAR, lastYear.get(Calendar.YEAR) - 1);
        // 36 hours before midnight is noon two days back: if today is the 10th, this is 12:00 on
        // the 8th, too old for "yesterday".
        long twoDaysAgo = midnight - 36 * 3600_000L;

        List<EventData> events = new ArrayList<EventData>();
        // Expected stamps: 30 s ago shows "now"; 200 s ago (3 min 20 s) shows "3 min ago", so
        // minutes round down; 23:00 yesterday shows "yesterday"; noon two days back shows a date;
        // a year back shows a short date.
        for (long time : new long[] {now - 30_000, now - 200_000, midnight - 3600_000, twoDaysAgo, lastYear.getTimeInMillis()}) {
            EventData event = new EventData();
            event.type = EventData.Type.GLOBAL;
            event.message = "at " + time;
            event.updated = time;
            events.add(event);
        }
        ((ListAdapter) list.getAdapter()).setData(events);
        layout(activity);

        List<String> stamps = new ArrayList<String>();
        for (View stamp : views(list, R.id.timeStamp)) {
            stamps.add(((TextView) stamp).getText().toString());
        }
        // Early in January two days back can fall in last year, when the page switches from "MMM
        // d" in English to the locale's short date; the expected list makes the same choice.
        boolean thisYear = Calendar.getInstance().get(Calendar.YEAR) == yearOf(twoDaysAgo);
        assertEquals(Arrays.asList("now", "3 min ago", "yesterday",
                thisYear ? new SimpleDateFormat("MMM d", Locale.ENGLISH).format(twoDaysAgo)
                        : java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(twoDaysAgo),
                java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(lastYear.getTime())), stamps);
    }

    /**
     * Year of a millisecond time in the default time zone, the same zone the Calendar values above
     * use.
     */
    private static int yearOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }
}
