package mobi.fenririx.mobile.ui.main;

import android.app.Activity;

import mobi.fenririx.common.segment.SegmentPagerAdapter;
import mobi.fenririx.common.segment.UiSegment;

/**
 * The main screen's pages: one segment per pager position, in the order MainActivity gives them.
 */
class PagerAdapter extends SegmentPagerAdapter {

    public PagerAdapter(Activity activity, UiSegment[] segments) {
        super(activity, segments);
    }
}
