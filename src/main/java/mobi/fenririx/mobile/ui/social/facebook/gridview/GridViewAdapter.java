/*
 * Backs a photo grid with one PhotoAdapter per photo, in the order addData received them.
 * Positions index straight into that list for item, id and per-cell adapter. Each PhotoAdapter
 * downloads its own bitmap when a view first attaches. It keeps the bitmap for later views and
 * abandons the download when its last view detaches.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.PhotosGridAdapter;

/**
 * Grid of one album's photos in load order; each cell downloads its photo once a view shows it.
 */
class GridViewAdapter extends PhotosGridAdapter {

    private final HttpClient httpClient;
    /**
     * Grows only by appending, so positions stay stable and getItemId can simply return the
     * position.
     */
    private final List<PhotoAdapter> adapters = new ArrayList<PhotoAdapter>();

    public GridViewAdapter(Context context, HttpClient httpClient) {
        super(context);
        this.httpClient = httpClient;
    }

    /**
     * Appends and refreshes the grid; an empty list still triggers a refresh.
     */
    public void addData(List<FacebookPhoto> photos) {
        for (FacebookPhoto photo : photos) {
            adapters.add(new PhotoAdapter(photo));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapters.size();
    }

    @Override
    public Object getItem(int position) {
        return adapters.get(position).photo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    private class PhotoAdapter extends ListItemAdapter {
        private final FacebookPhoto photo;
        private Bitmap bitmap;
        private GetThumbnailTask task;

        PhotoAdapter(FacebookPhoto photo) {
            this.photo = photo;
        }

        @Override
        protected void onViewAttached(View view) {
            // Both checks are needed: a stored bitmap needs no download, and a running task must
            // not be started twice when a second view attaches.
            if (bitmap == null && task == null) {
                task = new GetThumbnailTask(httpClient, photo.source, photo.id);
                task.execute(new CallbackAsyncTask.Callback<Bitmap>() {
                    @Override
                    public void onFinish(CallbackAsyncTask<Bitmap> finishedTask, Bitmap result, Throwable e) {
                        // Cleared on either outcome, so after a failure the next attach tries
                        // again.
                        task = null;
                        if (e == null) {
                            bitmap = result;
                            // Stores the bitmap for every later view, then calls updateViews so
                            // the views already shown can pick it up.
                            updateViews();
                        } else {
                            Log.e(e);
                        }
                    }
                });
            }
        }

        @Override
        protected void onViewUpdate(View view) {
            ((ImageView) view).setImageBitmap(bitmap);
        }

        @Override
        protected void onLastViewDeattached() {
            // Stops a download no view is waiting for; the bitmap stays null, so a later attach
            // starts a new one.
            if (task != null) {
                task.abandon();
                task = null;
            }
        }
    }
}
