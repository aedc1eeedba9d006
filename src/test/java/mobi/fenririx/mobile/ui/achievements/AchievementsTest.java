/*
 * Drives the own profile page opened on its achievements tab. The test logs in and posts a card,
 * then runs the UpdateAchievementsServce that the activity started. It waits for the catalogue
 * version and the cache file, then checks the first badge row and the detail dialog that row
 * opens. The AppTests and ProfileTests helpers do the log-in, posting, layout and waiting.
 */
package mobi.fenririx.mobile.ui.achievements;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.ui.achievements.data.UpdateAchievementsServce;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileSegmentAbstract;
import mobi.fenririx.mobile.ui.profile.ProfileTests;
import mobi.fenririx.valentine.R;

/** The achievements tab of the own profile page: the catalogue update, the user's levels, a badge's detail. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        ProfileTests.prepare();
    }

    @Test
    public void theTabListsTheBadgesAndTheUsersLevelAndOpensABadge() throws Exception {
        AppTests.logIn("Ada");
        AppTests.postCard(App.getHttpClient(), "mine");
        // As the achievement push and event rows open it: the profile page on its achievements tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE)
                .putExtra(ProfileSegmentAbstract.EXTRA_SHOW_TAB, ProfileSegmentAbstract.GALLERY_MODE_ACHIEVEMENTS);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Drains every service start the activity recorded and keeps the last one aimed at
        // UpdateAchievementsServce. If no such start was recorded, update stays null and the
        // service is built with a null intent.
        Intent update = null;
        for (Intent started; (started = shadowOf(main).getNextStartedService()) != null; ) {
            update = UpdateAchievementsServce.class.getName().equals(started.getComponent().getClassName()) ? started : update;
        }
        // Robolectric records started services without running them, so the test creates the
        // service and delivers its start itself, with flags 0 and start id 1.
        Robolectric.buildService(UpdateAchievementsServce.class, update).create().startCommand(0, 1);
        // The update is taken as finished once version 1 appears in the service's preferences. The
        // catalogue file is checked only after that.
        waitFor(() -> main.getSharedPreferences("mobi.fenririx.mobile.ui.achievements.UpdateAchievementsServce", 0)
                .getInt("version", 0) == 1);
        assertTrue(new File(main.getFilesDir(), "achievements.dat").exists());

        assertTrue(main.findViewById(R.id.achievements_mode).isSelected());
        final ListView list = ProfileTests.profileList(main);
        // Waits until the badges view is visible and the adapter has more than one row. The layout
        // call then gives the rows real views that views() can find.
        waitFor(() -> main.findViewById(R.id.badges).getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 1);
        layout(main);
        TextView first = (TextView) views(list, R.id.name).get(0);
        assertEquals("Photographer 1", first.getText().toString());

        ((View) first.getParent()).performClick();
        // Clicking the row's parent view is what opens the dialog, so the latest dialog is
        // expected to be its AchievementDetailDialog for the same badge.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail instanceof AchievementDetailDialog);
        assertEquals("Photographer 1", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("Post 1 photos", ((TextView) detail.findViewById(R.id.description)).getText().toString());
    }
}
