/*
 * Serves pages to a ViewPager from a fixed array of UiSegment objects. The segment itself is each
 * page's key object, and the page view is whatever view the segment currently holds. A view is
 * added to and removed from the container as pages come and go, but the segment keeps it.
 */
package mobi.fenririx.common.segment;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** Shows one segment per page; a segment's view is built the first time its page is needed and kept. */
public class SegmentPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final UiSegment[] segments;

    public SegmentPagerAdapter(Activity activity, UiSegment[] segments) {
        this.activity = activity;
        this.segments = segments;
    }

    @Override
    public int getCount() {
        return segments.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UiSegment segment = segments[position];
        // A segment whose view already exists reuses it, so a page swiped away and back keeps its
        // widgets and their state.
        View view = segment.getView();
        if (view == null) {
            // The container is passed as parent, so onCreateView can inflate layout params that
            // suit the pager.
            view = segment.createView(activity, activity.getLayoutInflater(), container);
        }
        container.addView(view);
        // The segment, not its view, is the key, which is why isViewFromObject compares the
        // segment's current view.
        return segment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view: the segment still holds it, and instantiateItem adds it back
        // later.
        container.removeView(((UiSegment) object).getView());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((UiSegment) object).getView() == view;
    }
}
