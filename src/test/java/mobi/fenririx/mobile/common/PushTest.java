/*
 * Sends GCM-style RECEIVE broadcasts whose extras are key/value pairs, then finds the service
 * intent the broadcast leads to and runs GcmIntentServiceValentine on it by hand until the service
 * stops itself. The notifications it posts are read back from the shadow NotificationManager, and
 * the badge from the last BADGE_COUNT_UPDATE broadcast. A tap is simulated by sending a
 * notification's content PendingIntent and taking the next activity the application started. Some
 * tests then build MainActivity from that intent and check which ViewPager page it opens. Each
 * test must push before reading shown(), only() or withText(), and must tap before checking the
 * started activity.
 */
package mobi.fenririx.mobile.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.feed.FeedCommentsActivity;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.mobile.ui.profile.ProfileSegmentAbstract;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/**
 * Pushes reach GcmIntentServiceValentine as GCM hands them on (a broadcast to GcmBroadcastReceiver, which starts the
 * service) and become notifications whose taps open the pages they name.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * The action GCM message broadcasts carry; push() sends it and then hands on the service
     * intent that has the same action.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // Called in every setUp, so each test finds the server up whichever test runs first.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Kept so that shown() can read the notifications posted through this manager's shadow.
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service on the next intent with the action that was handed to it, until it stops itself. */
    private void handOn(String action) throws InterruptedException {
        // The main looper is idled first so the broadcast receiver runs and starts the service
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started-service intents with another action are passed over; if the queue empties first,
        // getNextStartedService returns null and getAction throws, which fails the test.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        assertEquals(GcmIntentServiceValentine.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run services from started intents, so the service is built from the
        // found intent and started with flags 0 and start id 1.
        ServiceController<GcmIntentServiceValentine> service =
                Robolectric.buildService(GcmIntentServiceValentine.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 20 ms each (about 10 s), idling the main looper each round so
        // work the service posts back to it can finish.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A push as GCM delivers it: a RECEIVE broadcast whose extras are the message's data. */
    private void push(String... data) throws InterruptedException {
        Intent intent = new Intent(RECEIVE).addCategory(app.getPackageName());
        // Even indexes are keys and odd ones their values, so push("type", "global", "title",
        // "News") puts type=global and title=News; an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app.sendBroadcast(intent);
        handOn(RECEIVE);
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * Asserts exactly one notification, so a push that merges must replace the earlier
     * notification rather than add another.
     */
    private Notification only() {
        assertEquals(1, shown().size());
        return shown().get(0);
    }

    /**
     * Matches EXTRA_TEXT exactly; the first match in the manager's list wins.
     */
    private Notification withText(String text) {
        for (Notification notification : shown()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        throw new AssertionError("no notification says " + text);
    }

    /** The activity intent that tapping the notification starts. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the content intent starts its activity through the shadow application; after
        // idling, the next started activity is returned, or null if none was started.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int page(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.content)).getCurrentItem();
    }

    /**
     * Broadcasts are scanned from newest to oldest so the latest count wins; -1 means no badge
     * broadcast was sent or it had no badge_count extra.
     */
    private int badge() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void registrationAtStartReachesTheServer() throws Exception {
        // The test sends nothing itself, so the REGISTRATION intent must already be in the
        // started-service queue when the test begins.
        handOn("com.google.android.c2dm.intent.REGISTRATION");

        assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("standin-"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void appPushesMergeIntoOneNumberedNotificationThatOpensEvents() throws Exception {
        // A single merged notification carries number 0, while the badge already counts one event.
        push("type", "app_potd_reward");
        Notification first = only();
        assertEquals(0, first.number);
        assertEquals(1, badge());

        // The second app push replaces the first: number and badge both become 2.
        push("type", "app_new_follower", "user_id", "2", "message", "Boris follows you");
        Notification merged = only();
        assertEquals(2, merged.number);
        assertEquals(2, badge());
        // The text lines list the newest event first, so the follower title comes before the
        // reward title.
        assertArrayEquals(new CharSequence[] {app.getString(R.string.new_follower_notification_title), app.getString(R.string.potd_notification_title)},
                merged.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("Boris follows you", merged.extras.getString(Notification.EXTRA_TEXT));

        // Opening MainActivity from the merged tap shows page 1 and clears both the notification
        // and the badge.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap(merged)).setup().get();
        assertEquals(1, page(activity));
        assertEquals(0, shown().size());
        assertEquals(0, badge());
        // After the clear the count restarts, so the next push shows number 0 again.
        push("type", "app_potd_reward");
        assertEquals(0, only().number);
    }

    @Test
    public void potdAchievementAndGiftPushesOpenTheirPages() throws Exception {
        push("type", "app_potd_reward");
        assertEquals(app.getString(R.string.potd_notification_message), only().extras.getString(Notification.EXTRA_TEXT));
        MainActivity front = Robolectric.buildActivity(MainActivity.class, tap(only())).setup().get();
        assertEquals(2, page(front));

        push("type", "app_new_achievement", "achievement_id", "1", "level", "2", "message", "You got a badge");
        // the message names the badge of the catalogue
        assertEquals("Photographer 2", only().extras.getString(Notification.EXTRA_TEXT));
        // The achievement tap carries tab 3 for the profile, and MainActivity built from it shows
        // page 4.
        Intent achievement = tap(only());
        assertEquals(3, achievement.getIntExtra(ProfileSegmentAbstract.EXTRA_SHOW_TAB, -1));
        MainActivity profile = Robolectric.buildActivity(MainActivity.class, achievement).setup().get();
        assertEquals(4, page(profile));

        // The gift tap opens ProfileActivity with user_id handed on as BCUSER_ID.
        push("type", "app_game_gift_received", "user_id", "3", "title", "Chloe sent you a heart");
        Intent gift = tap(only());
        assertEquals(ProfileActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals("3", gift.getStringExtra("BCUSER_ID"));
    }

    @Test
    public void likeAndCommentPushesStandApartFromTheMergedOne() throws Exception {
        // Two new_comment pushes with different share_id values, one app_new_like and one new_like
        // each get a notification of their own.
        push("type", "new_comment", "share_id", "post-7", "comment_id", "c1", "message", "Nice!");
        push("type", "app_new_like", "card_id", "1", "message", "Boris likes your photo");
        push("type", "new_comment", "share_id", "post-9", "comment_id", "c2", "message", "Great!");
        push("type", "new_like", "share_id", "post-8", "message", "Alice likes your post");

        assertEquals(4, shown().size());
        // app_new_like hands card_id on as feed_item_id to FeedDetailsActivity; new_comment and
        // new_like hand share_id on as facebook_post_id.
        Intent details = tap(withText("Boris likes your photo"));
        assertEquals(FeedDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("feed_item_id"));
        assertEquals(app.getString(R.string.notifications_newComment_title),
                withText("Nice!").extras.getString(Notification.EXTRA_TITLE));
        Intent comments = tap(withText("Nice!"));
        assertEquals(FeedCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("post-7", comments.getStringExtra("facebook_post_id"));
        assertEquals("post-9", tap(withText("Great!")).getStringExtra("facebook_post_id"));
        Intent picture = tap(withText("Alice likes your post"));
        assertEquals(PictureFullScreenGenericActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("post-8", picture.getStringExtra("facebook_post_id"));
    }

    @Test
    public void globalPushShowsItsTextAndDecorationsPushSyncs() throws Exception {
        // A global push shows its title and message as given, and its tap opens MainActivity.
        push("type", "global", "title", "News", "message", "New frames are in");
        assertEquals("News", only().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New frames are in", only().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(only()).getComponent().getClassName());

        // No notification is checked here; the empty loop drains the started-service queue until
        // DecorationsSyncService appears, and sync stays null if the queue empties first.
        push("type", "update_decorations");
        Intent sync;
        while ((sync = shadowOf(app).getNextStartedService()) != null
                && !DecorationsSyncService.class.getName().equals(sync.getComponent().getClassName())) {
        }
        assertNotNull(sync);
    }

    @Test
    public void theEventsPageClearsNotifications() throws Exception {
        push("type", "app_new_follower", "user_id", "2", "message", "Boris follows you");
        // Opening through the launcher intent, not a tap, leaves the notification up until the
        // events tab is clicked.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // Clicking the events tab starts the service with the enlever_notificaions action, which
        // handOn then runs to completion.
        activity.findViewById(R.id.events).performClick();
        handOn("enlever_notificaions");

        assertEquals(0, shown().size());
        assertEquals(0, badge());
    }

    @Test
    public void aPushWithAnIconWaitsForItsPicture() throws Exception {
        // With an icon URL the notification is not yet posted when handOn returns, so the test
        // polls up to 500 times at 20 ms for it.
        push("type", "app_new_follower", "user_id", "1", "message", "Alice follows you",
                "icon", "http://photos.example/images/user/1_0.jpg");
        for (int i = 0; i < 500 && shown().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Alice follows you", only().extras.getString(Notification.EXTRA_TEXT));
        // The large icon is set from the picture fetched from the icon URL.
        assertNotNull(only().extras.getParcelable(Notification.EXTRA_LARGE_ICON));
    }

}
