/*
 * Manages one Instagram picture cell. On each view attach it sets a click handler that forwards
 * the picture to the current listener. It also starts a single download of the standard-resolution
 * image unless one is cached or running. The finished bitmap is kept and pushed to views through
 * updateViews and onViewUpdate. The download is abandoned when the last view detaches.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

/**
 * One Instagram picture's cell: the picture downloads once a view shows it, and a tap on the cell
 * goes to the listener.
 */
class ItemAdapter extends ListItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(InstagramPicture picture);
    }

    private final HttpClient httpClient;
    private final InstagramPicture picture;
    /**
     * Read at click time, so it may be set or replaced after views are attached.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Cached for the adapter's lifetime once loaded, so re-attached views show it without
     * downloading again.
     */
    private Bitmap bitmap;
    private CallbackAsyncTask<Bitmap> task;

    public ItemAdapter(HttpClient httpClient, InstagramPicture picture) {
        this.httpClient = httpClient;
        this.picture = picture;
    }

    public InstagramPicture getPhoto() {
        return picture;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onViewAttached(View view) {
        // Set on every attach, because the view may be one reused from another cell.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(picture);
                }
            }
        });
        // Skips the download if the picture is already loaded or still loading, so several
        // attaches start at most one request.
        if (bitmap == null && task == null) {
            // The callable is built here on the calling thread, and only its call() runs inside
            // the task.
            final LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(picture.standardResolution, httpClient);
            task = new CallbackAsyncTask<Bitmap>() {
                @Override
                protected Bitmap doTask() throws Exception {
                    return callable.call();
                }
            };
            task.execute(new CallbackAsyncTask.Callback<Bitmap>() {
                @Override
                public void onFinish(CallbackAsyncTask<Bitmap> finishedTask, Bitmap result, Throwable e) {
                    // Cleared on success and on failure alike, so a failed download is retried on
                    // the next attach.
                    task = null;
                    if (e == null) {
                        bitmap = result;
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
        // Abandons a download no view waits for; bitmap stays null, so a new attach starts over.
        if (task != null) {
            task.abandon();
            task = null;
        }
    }
}
