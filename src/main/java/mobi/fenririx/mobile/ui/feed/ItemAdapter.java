/*
 * Adapter for one card that is queued for posting: it shows the card's thumbnail, an upload
 * progress bar and, once the upload has failed, retry and remove controls. Status comes from a
 * content observer on the card's row in QueuedCards, progress from PostProgress messages carrying
 * this card's id, and the thumbnail from a shared PictureLoader that runs LoadPictureCallable on a
 * miss. Button taps go out as service intents to PostCardService with the card id. Status changes
 * and picture arrival refresh every attached view through updateViews, while progress messages
 * touch only the progress bars.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.WeakContentObserver;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.card.post.PostProgress;
import mobi.fenririx.mobile.model.card.post.QueuedCards;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

final class ItemAdapter extends ListItemAdapter {
    private final Context context;
    private final CardData card;
    /**
     * Package-visible so CardsContentObserver can overwrite it with the value read from the
     * database; only STATUS_FAILED changes what is shown.
     */
    int status;
    private final long id;
    private final LoadPictureCallable loadPictureCallable;

    private final View.OnClickListener onDeleteButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serviceIntent = new Intent(context, PostCardService.class);
            // Remove sends action code 2 and retry sends 1, each with this card's row id.
            serviceIntent.putExtra("action", 2);
            serviceIntent.putExtra("id", id);
            context.startService(serviceIntent);
        }
    };

    private final View.OnClickListener onRetryButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serviceIntent = new Intent(context, PostCardService.class);
            serviceIntent.putExtra("action", 1);
            serviceIntent.putExtra("id", id);
            context.startService(serviceIntent);
        }
    };

    private final PictureLoader pictureLoader;
    /**
     * The loader is shared, so it reports every finished picture; only this card's source triggers
     * a redraw.
     */
    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        public void onPictureLoaded(String pictureId, Bitmap bitmap) {
            String cardSourcePictureId = card.source.toString();
            if (pictureId.equals(cardSourcePictureId)) {
                updateViews();
            }
        }
    };

    public ItemAdapter(Context context, CardData card, int status, long id, PictureLoader pictureLoader,
            int pictureSize) {
        this.context = context;
        // cardsContentObserver is a field initializer, which Java runs before this constructor
        // body, so it is already built when registered here.
        Uri uri = ContentUris.withAppendedId(QueuedCards.getContentUri(context),
                id);
        context.getContentResolver().registerContentObserver(uri, false, cardsContentObserver);

        this.card = card;
        this.status = status;
        this.id = id;
        this.pictureLoader = pictureLoader;
        // From here on the loader can call back into this adapter whenever any picture finishes
        // loading.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

        loadPictureCallable = new LoadPictureCallable(context, card, pictureSize);
    }

    private static class LoadPictureCallable implements Callable<Bitmap> {
        private final Context context;
        private final CardData card;
        private final int pictureSize;

        public LoadPictureCallable(Context context, CardData card, int pictureSize) {
            this.context = context.getApplicationContext();
            this.card = card;
            this.pictureSize = pictureSize;
        }

        public Bitmap call() throws Exception {
            // Decodes card.source into a square pictureSize by pictureSize bitmap sized for center
            // cropping.
            return BitmapLoader.loadOptimizedForCenterCrop(context, card.source, pictureSize, pictureSize, true);
        }
    }

    private static class CardsContentObserver extends WeakContentObserver<ItemAdapter> {
        private final ContentResolver contentResolver;

        public CardsContentObserver(ItemAdapter callback, Context context, android.os.Handler handler) {
            super(callback, context, handler);
            this.contentResolver = context.getContentResolver();
        }

        @Override
        public void onChange(boolean selfChange) {
            // When getCallback returns null there is no adapter left to update, so the change is
            // ignored.
            ItemAdapter callback = getCallback();
            if (callback!=null){
                // Reads only the status column of this card's row; with several rows the last one
                // wins, and with none or a null cursor the old status stays but the views are
                // still refreshed.
                Uri uri = ContentUris.withAppendedId(QueuedCards.getContentUri(App.context()), callback.id);
                String[] projection = new String[] { "status" };
                Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        int statusColumnIndex = cursor.getColumnIndex("status");
                        while (cursor.moveToNext()) {
                            int status = cursor.getInt(statusColumnIndex);
                            callback.status = status;
                        }
                    } finally {
                        cursor.close();
                    }
                }
                callback.updateViews();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the adapter, so
     * onChange is delivered on that thread.
     */
    private final ContentObserver cardsContentObserver = new CardsContentObserver(this, App.context(),
            new android.os.Handler());

    private final Handler<PostProgress> postPhotoProgressHandler = new Handler<PostProgress>(
            PostProgress.class) {
        @Override
        protected void handle(PostProgress progress) {
            // Progress messages are broadcast for every queued card, so ones carrying another
            // item's id are ignored.
            if (progress.itemId == ItemAdapter.this.id) {
                // Upload bytes fill 0 to 90 and rendering adds the last 10; e.g. 512 of 1024 bytes
                // gives 90*512/1024 = 45, or 55 once rendered. The 90L literal keeps the
                // multiplication in long arithmetic.
                int value = (int) (90L * progress.bytesSend / progress.fileSize);
                if (progress.pictureRendered)
                    value += 10;
                ItemAdapter.this.progress = value;
                updateProgress();
            }
        }
    };

    /**
     * Progress on the 0 to 100 scale computed above; starts at 0 until the first matching message.
     */
    private int progress;

    @Override
    protected void onViewAttached(View view) {
        // The holder is cached in the view's tag, so recycled views skip the findViewById lookups.
        ViewHolder h = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (h == null) {
            h = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, h);
        }

        h.removeButton.setOnClickListener(onDeleteButtonClickListener);
        h.retryButton.setOnClickListener(onRetryButtonClickListener);
    }

    @Override
    protected void onLastViewDeattached() {
        // With no view left to display it, the pending picture request for this card is cancelled.
        pictureLoader.cancelRequest(card.source.toString());
    }

    @Override
    protected void onViewUpdate(View view) {
        ViewHolder h = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);

        // The failed state swaps the progress bar for the retry and remove buttons and the failure
        // label; every other status shows the reverse.
        if (status == QueuedCards.STATUS_FAILED) {
            h.progress.setVisibility(View.INVISIBLE);
            h.retryButton.setVisibility(View.VISIBLE);
            h.removeButton.setVisibility(View.VISIBLE);
            h.failedLabel.setVisibility(View.VISIBLE);
        } else {
            h.progress.setVisibility(View.VISIBLE);
            h.retryButton.setVisibility(View.INVISIBLE);
            h.removeButton.setVisibility(View.INVISIBLE);
            h.failedLabel.setVisibility(View.INVISIBLE);
        }

        final ImageView imageView = h.imageView;
        // On a cache miss the image is cleared and a load requested; onPictureLoadedListener then
        // triggers another updateViews that finds the bitmap.
        Bitmap picture = pictureLoader.getPicture(card.source.toString());
        if (picture != null) {
            imageView.setImageBitmap(picture);
        } else {
            imageView.setImageBitmap(null);
            // register for bitmap loading
            pictureLoader.requestPhoto(card.source.toString(), loadPictureCallable);
        }

        h.progress.setProgress(progress);
    }

    private void updateProgress() {
        // Relies on every view having received a holder in onViewAttached; only the progress bar
        // changes, which is cheaper than a full updateViews.
        for (View view : getViews()) {
            ViewHolder h = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
            h.progress.setProgress(progress);
        }
    }

    private static class ViewHolder {
        public final ImageView imageView;
        public final ProgressBar progress;
        public final View retryButton;
        public final View removeButton;
        public final View failedLabel;

        public ViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.image);
            progress = (ProgressBar) rootView.findViewById(R.id.progress);
            retryButton = rootView.findViewById(R.id.retry);
            removeButton = rootView.findViewById(R.id.remove);
            failedLabel = rootView.findViewById(R.id.uploadFailed_label);
        }
    }
}
