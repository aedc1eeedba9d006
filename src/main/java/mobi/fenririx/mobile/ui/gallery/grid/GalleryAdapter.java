/*
 * Lists the photos in MediaStore's external images, newest first, one square ImageView per photo.
 * updateAdapters reads them into a new list and notifies observers, such as TimelineAdapter, which
 * then rebuilds its rows. getView shows the preview cached for the photo's id, or starts a
 * background decode that fills the cache. Each bind attaches a fresh gesture detector, which
 * reports single taps, double taps and long presses for the photo the view shows at that moment.
 * Subclasses may change cellSize in their constructor, because it is read only in getView and
 * loadPreview.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.OnItemClickListener;
import mobi.fenririx.mobile.ui.gallery.SelectModeAdapter;

/**
 * The phone's MediaStore photos, newest first, one square cell each. A tap, double tap or long
 * press on a cell goes to the listener with the photo's id.
 */
public class GalleryAdapter extends BaseAdapter implements SelectModeAdapter {

    /**
     * One photo from MediaStore. The id is the key for the preview cache and for listener calls.
     */
    public static final class Item {
        public long id;
        public String fileName;
        /** Seconds since the epoch. */
        public long dateAdded;
    }

    private static final String[] PROJECTION = new String[] { Media._ID, Media.DATA, Media.DATE_ADDED };

    private final Activity activity;
    private final OnItemClickListener onItemClickListener;
    /**
     * LruCache's default sizeOf counts entries, so at most 60 previews are kept, whatever their
     * pixel size.
     */
    private final LruCache<Long, Bitmap> previews = new LruCache<Long, Bitmap>(60);
    private List<Item> items = new ArrayList<Item>();
    /**
     * The default is the screen width split across TimelineAdapter.COLUMNS, with integer division.
     * For example, 1080 / 3 gives 360 px.
     */
    protected int cellSize;

    public GalleryAdapter(Activity activity, OnItemClickListener onItemClickListener) {
        this.activity = activity;
        this.onItemClickListener = onItemClickListener;
        cellSize = activity.getResources().getDisplayMetrics().widthPixels / TimelineAdapter.COLUMNS;
        // Runs inside the constructor, so the list is filled before any view asks for it.
        updateAdapters();
    }

    /** Reads the photos from MediaStore again. */
    public void updateAdapters() {
        // Rows are read into a fresh list and swapped in at the end. Readers see the old list
        // until then.
        List<Item> newItems = new ArrayList<Item>();
        Cursor cursor = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
                Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Item item = new Item();
                    item.id = cursor.getLong(cursor.getColumnIndex(Media._ID));
                    item.fileName = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    item.dateAdded = cursor.getLong(cursor.getColumnIndex(Media.DATE_ADDED));
                    newItems.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // After the swap, notifyDataSetChanged makes observers such as TimelineAdapter rebuild
        // from the new list.
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView view;
        if (convertView instanceof ImageView) {
            view = (ImageView) convertView;
        } else {
            view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundResource(R.color.loadingPicture_backgroundColor);
        }
        // Layout params are set only on a view without any, which keeps whatever a recycled view
        // already carries.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        }
        final Item item = items.get(position);
        // The tag records which Item the view shows now. loadPreview compares against it before
        // drawing a late result.
        view.setTag(item);
        view.setImageBitmap(previews.get(item.id));
        // On a cache miss the view is left blank by the null above, and a decode starts.
        if (previews.get(item.id) == null) {
            loadPreview(view, item);
        }
        // A new detector bound to this item replaces the touch listener of a recycled view, so
        // gestures report the photo it shows now.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the view receive the rest of the gesture. Without
                // it, no tap, double tap or long press could be detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onItemClickListener.onItemClick(item.id, previews.get(item.id));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onItemClickListener.onItemDoubleTap(item.id, previews.get(item.id));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onItemClickListener.onItemLongClick(item.id);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        return view;
    }

    private void loadPreview(final ImageView view, final Item item) {
        new CallbackAsyncTask<Bitmap>() {
            @Override
            protected Bitmap doTask() throws Exception {
                return BitmapLoader.loadOptimizedForCenterCrop(item.fileName, cellSize, cellSize, false);
            }
        }.execute(new CallbackAsyncTask.Callback<Bitmap>() {
            @Override
            public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
                // A failed decode leaves the cache untouched, so the next getView for this photo
                // tries again.
                if (result != null) {
                    // The preview is cached even when the view has moved on, so a later bind of
                    // this photo shows it at once.
                    previews.put(item.id, result);
                    // The view may show another photo by now.
                    if (view.getTag() == item) {
                        view.setImageBitmap(result);
                    }
                }
            }
        });
    }
}
