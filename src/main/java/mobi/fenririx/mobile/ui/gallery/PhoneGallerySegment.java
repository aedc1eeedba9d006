/*
 * Shows the device's images in one list view whose adapter depends on the mode: a plain list, a
 * grid wrapped in a timeline, or tags. The mode comes from the constructor, or from a stored
 * preference when -1 is given, and is applied once in onViewCreated. A content observer on the
 * external images store refreshes the active adapter on media changes. It is removed in onDestroy,
 * so each instance whose view was created must receive onDestroy.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.grid.GalleryAdapter;
import mobi.fenririx.mobile.ui.gallery.grid.TimelineAdapter;
import mobi.fenririx.mobile.ui.gallery.tags.TagAdapter;

public class PhoneGallerySegment extends UiSegment implements TabCompatiblePage{
    /**
     * View mode values; onModeChanged handles only these three.
     */
    public static final int GALLERY_MODE_LIST = 0;
    public static final int GALLERY_MODE_GRID = 1;
    public static final int GALLERY_MODE_TAGS = 2;
    
    /**
     * Must be set before the view is built, because onModeChanged hands it to the adapter it
     * creates; a later change does not reach the existing adapter.
     */
    private OnItemClickListener onGalleryItemClickListener;
    public void setOnGalleryItemClickListener(OnItemClickListener onGalleryItemClickListener) {
        this.onGalleryItemClickListener = onGalleryItemClickListener;
    }
    
    /**
     * Attached to the list in onViewCreated; setting it afterwards does not change the list's
     * listener.
     */
    private AbsListView.OnScrollListener onListScrollListener;
    @Override
    public void setOnListScrollListener(final AbsListView.OnScrollListener onListScrollListener){
        this.onListScrollListener = onListScrollListener;
    }
    
    @Override
    public void setContentTopPadding(final float paddingDips){
    }
    
    private ListView list;
    /**
     * Holds the data adapter itself; in grid mode this is the inner gallery adapter, not the
     * timeline adapter set on the list.
     */
    protected BaseAdapter listAdapter;
    /**
     * Null in tags mode, which has no select-mode adapter.
     */
    protected SelectModeAdapter selectModeAdapter;

    
    /**
     * Preference file and key read for the default mode when -1 is passed.
     */
    private static final String SEGMENT_PREFERENCES_FILE_NAME = "ui.capture.panel";
    private static final String VIEW_MODE = "view_mode";
    
    public PhoneGallerySegment(int mode) {
        this.mode = mode;
    }
    
    /**
     * Field initializers run before the constructor body, so the constructor always replaces this
     * -1; only an explicit -1 argument reaches the preference fallback.
     */
    private int mode = -1;
    
    @Override
    public View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup rootView) {
        return layoutInflater.inflate(R.layout.gallery_segment, null);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (list != null) {
            saveListPosition(list, outState);
        }
    }
    
    /**
     * Runs on the handler of the thread that created this segment. The guard skips refreshes once
     * the segment has lost its activity or view.
     */
    private final ContentObserver galleryContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null && getView() != null) {
                updateLists();
            }
        }
    };
    
    @Override
    public void onViewCreated(Context context, View view) {
        // notifyForDescendants is true, so a change to any single image URI also triggers a
        // refresh.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, galleryContentObserver);
        
        list = (ListView) getView().findViewById(R.id.listView);
        list.setOnScrollListener(onListScrollListener);
        
        SharedPreferences preferences = getActivity().getSharedPreferences(SEGMENT_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        
        // No mode given: fall back to the stored view mode
        if (mode == -1) {
            mode = preferences.getInt(VIEW_MODE, GALLERY_MODE_GRID);
            // Stored values above tags fall back to grid, e.g. a saved 5 becomes 1.
            if (mode > GALLERY_MODE_TAGS) {
                mode = GALLERY_MODE_GRID;
            }
        }
        
        onModeChanged();
        // The position is restored from the launching intent's extras, not from this segment's
        // saved state.
        restoreListPosition(list, getActivity().getIntent().getExtras());
    }
    
    @Override
    public void onDestroy() {
        getActivity().getContentResolver().unregisterContentObserver(galleryContentObserver);
    }
    
    private void onModeChanged() {
        switch (mode) {
        case GALLERY_MODE_LIST: {
            ListAdapter listAdapter = new ListAdapter(getActivity(), onGalleryItemClickListener);
            list.setAdapter(listAdapter);
            this.listAdapter = listAdapter;
            selectModeAdapter = listAdapter;
            break;
        }
        case GALLERY_MODE_GRID: {
            GalleryAdapter gridAdapter = new GalleryAdapter(getActivity(), onGalleryItemClickListener);
            TimelineAdapter timelineAdapter = new TimelineAdapter(getActivity());
            // The timeline adapter wraps the grid adapter for display, while the grid adapter is
            // kept as listAdapter so that updateLists refreshes the data source.
            timelineAdapter.setSourceAdapter(gridAdapter);
            list.setAdapter(timelineAdapter);
            this.listAdapter = gridAdapter;
            selectModeAdapter = gridAdapter;
            break;
        }
        case GALLERY_MODE_TAGS: {
            TagAdapter tagsAdapter = new TagAdapter(getActivity(), onGalleryItemClickListener);
            list.setAdapter(tagsAdapter);
            this.listAdapter = tagsAdapter;
            selectModeAdapter = null;
            break;
        }
        default:
            AssertDebug.fail();
        }
    }
    
    private void updateLists() {
        // Calls updateAdapters on whichever concrete adapter is active; with no adapter yet, no
        // branch matches and nothing happens.
        if (listAdapter instanceof GalleryAdapter) {
            GalleryAdapter castedAdapter = (GalleryAdapter) listAdapter;
            castedAdapter.updateAdapters();
        } else if (listAdapter instanceof ListAdapter) {
            ListAdapter castedAdapter = (ListAdapter) listAdapter;
            castedAdapter.updateAdapters();
        } else if (listAdapter instanceof TagAdapter) {
            TagAdapter castedAdapter = (TagAdapter) listAdapter;
            castedAdapter.updateAdapters();
        }
    }
    
    
    
 
}
