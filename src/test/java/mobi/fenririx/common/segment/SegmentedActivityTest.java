/*
 * HostActivity builds a two-level tree: a page segment added to the activity and a child segment
 * added to the page. Both segments write every callback they get into the activity's single shared
 * log. The test takes the activity through a full lifecycle with an ActivityController and
 * compares that log with the expected order.
 */
package mobi.fenririx.common.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mobi.fenririx.mobile.model.NewStart;

/** Segments, and the segments they host, receive their activity and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SegmentedActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    static class RecordingSegment extends UiSegment {
        private final String name;
        private final List<String> log;

        RecordingSegment(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        private void record(String call) {
            // Entries read name.call, for example page.resume, so the calls of both segments
            // interleave in one list in the order they happened.
            log.add(name + "." + call);
        }

        @Override
        protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup parent) {
            return new FrameLayout(context);
        }

        @Override
        protected void onViewCreated(Context context, View view) {
            // Records whether getView already returns the new view while onViewCreated runs; the
            // expected log requires true.
            record("viewCreated:" + (getView() == view));
        }

        @Override
        public void onAttach(Activity activity) {
            record("attach");
        }

        @Override
        public void onResume() {
            super.onResume();
            record("resume");
        }

        @Override
        public void onPause() {
            super.onPause();
            record("pause");
        }

        @Override
        public void onStop() {
            super.onStop();
            record("stop");
        }

        @Override
        public void onRestart() {
            super.onRestart();
            record("restart");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            record("destroy");
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            record("newIntent:" + intent.getAction());
        }
    }

    public static class HostActivity extends SegmentedActivity {
        final List<String> log = new ArrayList<String>();
        RecordingSegment page;
        RecordingSegment child;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = new RecordingSegment("page", log);
            addSegment(page);
            // The page's view is created before child is added, which is why page.viewCreated
            // comes before child.attach in the log.
            setContentView(page.createView(this, getLayoutInflater()));
            child = new RecordingSegment("child", log);
            // Added to the page, not to the activity, yet the test expects it to report the
            // activity and to receive the lifecycle calls.
            page.addSegment(child);
        }
    }

    @Test
    public void segmentsFollowTheActivityLifecycle() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        assertSame(activity, activity.page.getActivity());
        assertSame(activity, activity.child.getActivity());

        // pause, stop, restart, start and resume; RecordingSegment does not override onStart, so
        // start leaves no entry, here or in setup.
        controller.pause().stop().restart().start().resume();
        // In the expected log this shows up only as newIntent entries, with no pause or resume
        // around them.
        controller.newIntent(new Intent("show"));
        controller.pause().stop().destroy();

        // Every lifecycle call reaches child before page; attach is the exception, because page is
        // attached before child exists.
        assertEquals(Arrays.asList(
                "page.attach", "page.viewCreated:true", "child.attach",
                "child.resume", "page.resume",
                "child.pause", "page.pause", "child.stop", "page.stop",
                "child.restart", "page.restart", "child.resume", "page.resume",
                "child.newIntent:show", "page.newIntent:show",
                "child.pause", "page.pause", "child.stop", "page.stop", "child.destroy", "page.destroy"),
                activity.log);
    }
}
