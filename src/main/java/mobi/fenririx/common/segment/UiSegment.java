package mobi.fenririx.common.segment;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A part of a screen with its own view and lifecycle, hosted by a SegmentedActivity or by another
 * segment. The host hands on its lifecycle calls; the base versions hand them on to the child segments.
 */
public abstract class UiSegment {

    public static final String EXTRA_SHOW_SUBPAGE = "mobi.fenririx.common.segment.extra_show_subpage";

    private static final String KEY_LIST_POSITION = "mobi.fenririx.common.segment.list_position";
    private static final String KEY_LIST_TOP = "mobi.fenririx.common.segment.list_top";
    private static final String KEY_CHILD_STATE = "mobi.fenririx.common.segment.child_state_";

    private final List<UiSegment> segments = new ArrayList<UiSegment>();
    private Activity activity;
    private View view;

    /** The host activity; null until the segment is added to an attached host. */
    public Activity getActivity() {
        return activity;
    }

    /** The segment's view; null until createView. */
    public View getView() {
        return view;
    }

    public View findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }

    public View createView(Context context, LayoutInflater inflater) {
        return createView(context, inflater, null);
    }

    /** Builds the view with onCreateView, then lets onViewCreated set it up. */
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        view = onCreateView(context, inflater, parent);
        onViewCreated(context, view);
        return view;
    }

    protected abstract View onCreateView(Context context, LayoutInflater inflater, ViewGroup parent);

    protected void onViewCreated(Context context, View view) {
    }

    /** Adds a child segment, which then gets this segment's activity and lifecycle calls. */
    public void addSegment(UiSegment segment) {
        segments.add(segment);
        if (activity != null) {
            segment.attach(activity);
        }
    }

    public void removeSegment(UiSegment segment) {
        segments.remove(segment);
    }

    void attach(Activity activity) {
        this.activity = activity;
        onAttach(activity);
        for (UiSegment segment : children()) {
            segment.attach(activity);
        }
    }

    private List<UiSegment> children() {
        return new ArrayList<UiSegment>(segments);
    }

    public void onAttach(Activity activity) {
    }

    public void onResume() {
        for (UiSegment segment : children()) {
            segment.onResume();
        }
    }

    public void onPause() {
        for (UiSegment segment : children()) {
            segment.onPause();
        }
    }

    public void onStop() {
        for (UiSegment segment : children()) {
            segment.onStop();
        }
    }

    public void onRestart() {
        for (UiSegment segment : children()) {
            segment.onRestart();
        }
    }

    public void onDestroy() {
        for (UiSegment segment : children()) {
            segment.onDestroy();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        List<UiSegment> children = children();
        for (int i = 0; i < children.size(); i++) {
            Bundle childState = new Bundle();
            children.get(i).onSaveInstanceState(childState);
            outState.putBundle(KEY_CHILD_STATE + i, childState);
        }
    }

    /** Gets the saved state, or the launch extras (then possibly null). */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        List<UiSegment> children = children();
        for (int i = 0; i < children.size(); i++) {
            Bundle childState = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY_CHILD_STATE + i);
            children.get(i).onRestoreInstanceState(childState != null ? childState : savedInstanceState);
        }
    }

    public void onNewIntent(Intent intent) {
        for (UiSegment segment : children()) {
            segment.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UiSegment segment : children()) {
            segment.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void saveListPosition(ListView list, Bundle outState) {
        View first = list.getChildAt(0);
        outState.putInt(KEY_LIST_POSITION, list.getFirstVisiblePosition());
        outState.putInt(KEY_LIST_TOP, first == null ? 0 : first.getTop());
    }

    /** Scrolls the list back to the position saved in the bundle, if it holds one. */
    protected void restoreListPosition(ListView list, Bundle savedState) {
        if (savedState != null && savedState.containsKey(KEY_LIST_POSITION)) {
            list.setSelectionFromTop(savedState.getInt(KEY_LIST_POSITION), savedState.getInt(KEY_LIST_TOP));
        }
    }
}
