/*
 * Starts MainActivity through Robolectric and checks its five-page ViewPager against the top-bar
 * buttons. The launcher intent must land on page 2 with the game button selected and start
 * PostCardService and DecorationsSyncService; a button tap or setCurrentItem must move the
 * selection along with the page; and an EXTRA_SHOW_PAGE extra opens another page, from which back
 * first returns to page 2 and only then finishes. launch and launcherIntent are the shared setup,
 * and each test builds a fresh activity.
 */
package mobi.fenririx.mobile.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The start: the launcher opens MainActivity on the front page of five, with top bar, pager and back in step. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void startServer() {
        StubServer.ensureStarted();
    }

    private static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // the top bar are in place when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package manager's launch intent for this app, so the activity starts the way it
        // does from the home screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherStartShowsFrontPageOfFiveAndStartsSync() {
        MainActivity activity = launch(launcherIntent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.content);

        assertEquals(5, pager.getAdapter().getCount());
        // Index 2 is the middle of the five pages, and the game button must be the one selected
        // there.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.game).isSelected());
        assertFalse(activity.findViewById(R.id.domik).isSelected());

        List<String> services = new ArrayList<String>();
        // Drains every started service; getNextStartedService returns null once the queue is
        // empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
            if (PostCardService.class.getName().equals(started.getComponent().getClassName())) {
                // PostCardService must be started with action 3; -1 is only the default for a
                // missing extra.
                assertEquals(3, started.getIntExtra("action", -1));
            }
        }
        assertTrue(services.contains(PostCardService.class.getName()));
        assertTrue(services.contains(DecorationsSyncService.class.getName()));
        // A new user is asked to introduce himself.
        assertEquals(IntroduceYourselfActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topBarAndPagerStayInStep() {
        MainActivity activity = launch(launcherIntent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.content);

        activity.findViewById(R.id.events).performClick();
        // The events button must move the pager to page 1 and pass the selection from the game
        // button to itself.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.events).isSelected());
        assertFalse(activity.findViewById(R.id.game).isSelected());

        // A swipe that settles on the last page.
        pager.setCurrentItem(4);
        assertTrue(activity.findViewById(R.id.profile).isSelected());
        assertFalse(activity.findViewById(R.id.events).isSelected());
    }

    @Test
    public void pageExtraOpensThatPageAndBackReturnsToFrontThenLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_GALLERY);
        MainActivity activity = launch(intent);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.content);
        // PAGE_ID_GALLERY must open page 3, with the gallery button selected.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.gallery).isSelected());

        // The first back returns to page 2 without finishing; only a second back from there
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.game).isSelected());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
