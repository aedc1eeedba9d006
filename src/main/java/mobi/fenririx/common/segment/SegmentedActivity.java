package mobi.fenririx.common.segment;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity made of segments: it hands its lifecycle calls, new intents and activity results on to
 * the segments added to it, and keeps each segment's saved state apart.
 */
public class SegmentedActivity extends Activity {

    private static final String KEY_SEGMENT_STATE = "mobi.fenririx.common.segment.state.";

    private final List<UiSegment> segments = new ArrayList<UiSegment>();

    public void addSegment(UiSegment segment) {
        segments.add(segment);
        segment.attach(this);
    }

    private List<UiSegment> segments() {
        return new ArrayList<UiSegment>(segments);
    }

    /** Hands the bundle (e.g. the launch extras, possibly null) to every segment as its state. */
    public void restoreSegments(Bundle bundle) {
        for (UiSegment segment : segments()) {
            segment.onRestoreInstanceState(bundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        List<UiSegment> list = segments();
        for (int i = 0; i < list.size(); i++) {
            Bundle state = new Bundle();
            list.get(i).onSaveInstanceState(state);
            outState.putBundle(KEY_SEGMENT_STATE + i, state);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        List<UiSegment> list = segments();
        for (int i = 0; i < list.size(); i++) {
            Bundle state = savedInstanceState.getBundle(KEY_SEGMENT_STATE + i);
            if (state != null) {
                list.get(i).onRestoreInstanceState(state);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UiSegment segment : segments()) {
            segment.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (UiSegment segment : segments()) {
            segment.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (UiSegment segment : segments()) {
            segment.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (UiSegment segment : segments()) {
            segment.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        for (UiSegment segment : segments()) {
            segment.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (UiSegment segment : segments()) {
            segment.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UiSegment segment : segments()) {
            segment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Closes the screen; subclasses add their closing animation. */
    protected void finishWithAnimation() {
        finish();
    }

    /** Closes the screen with the platform's own finish, without the closing animation. */
    public void finishOriginal() {
        super.finish();
    }

    /** Whether starting the given intent may free this activity; none by default. */
    protected boolean isNeedFreeSelf(Intent intent) {
        return false;
    }
}
