package mobi.fenririx.mobile.ui.gallery;

import android.app.Activity;

import mobi.fenririx.mobile.ui.gallery.grid.GalleryAdapter;

/**
 * The phone's photos one per row, at the full width of the screen.
 */
public class ListAdapter extends GalleryAdapter {

    public ListAdapter(Activity activity, OnItemClickListener onItemClickListener) {
        super(activity, onItemClickListener);
        cellSize = activity.getResources().getDisplayMetrics().widthPixels;
    }
}
