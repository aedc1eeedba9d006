package mobi.fenririx.mobile.ui.profile;

import static mobi.fenririx.mobile.AppTests.layout;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The stand-in server started, the profile page and its list, for the profile tests. */
public final class ProfileTests {

    private ProfileTests() {
    }

    /** Starts the server. */
    public static void prepare() {
        StubServer.ensureStarted();
        // As on a device, where the lists are touched: no row of a list is drawn as selected.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** MainActivity opened on the profile page, as the top bar's profile button leaves it. */
    public static MainActivity openProfilePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the introduction that MainActivity may open
        }
        layout(activity);
        return activity;
    }

    /** Rows of the profile's list below its two headers (the pull indicator's and the profile's). */
    public static int rows(ListView list) {
        return list.getAdapter().getCount() - 2;
    }

    public static ListView profileList(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.profile_pullToRefresh)).getRefreshableView();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
