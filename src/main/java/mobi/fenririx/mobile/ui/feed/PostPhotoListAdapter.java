/*
 * Lists the cards queued for posting. It reads rows from the QueuedCards content provider, highest
 * _id first, and wraps each row in an ItemAdapter. The constructor builds the list once and
 * registers a content observer, and every change reported for the queue URI rebuilds the whole
 * list and redraws it. Whenever a rebuild finds no queued rows, it posts a
 * PicturesUploadedMessage.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.WeakContentObserver;
import mobi.fenririx.common.db.DbUtils;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.QueuedCards;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class PostPhotoListAdapter extends mobi.fenririx.mobile.ui.common.list.ListAdapter {
    public class PicturesUploadedMessage extends Message {
    }

    private final Context context;
    /**
     * A size in pixels from a dimension resource, passed to each ItemAdapter.
     */
    private final int pictureSize;
    private final List<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
    private final PictureLoader pictureLoader;

    /**
     * The observer gets this adapter through its WeakContentObserver base and reads it back with
     * getCallback, which may return null.
     */
    private final ContentObserver queuedCardsContentObserver;

    public PostPhotoListAdapter(Context context) {
        super(context);
        this.context = context;
        this.pictureSize = context.getResources().getDimensionPixelSize(R.dimen.feed_postedItem_pictureSize);
        this.pictureLoader = new PictureLoader(context, 32, 1);

        // The list is filled before the observer is registered, so the first rows come from this
        // direct query.
        updateAdapters();

        // The Handler is created on the constructing thread, so onChange is delivered on that
        // thread's looper, where the rebuild and redraw run.
        this.queuedCardsContentObserver = new QueuedCardsContentObserver(this, App.context(), new Handler());
        context.getContentResolver().registerContentObserver(QueuedCards.getContentUri(context), false,
                queuedCardsContentObserver);
    }

    @Override
    public int getCount() {
        return adapters.size();
    }

    @Override
    public Object getItem(int position) {
        // Row content comes only from the item adapters, so this always returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
        // Inflating with no parent means the layout root's own parameters are not applied, so list
        // parameters are set explicitly below.
        final View view = layoutInflater.inflate(R.layout.feed_posted_photo_item, null);
        // Row height is 60 density-independent pixels. For example, at density 2.0 it is 120 px,
        // and at density 1.5 it is 90 px.
        final int h = Math.round(60 * context.getResources().getDisplayMetrics().density);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    private void updateAdapters() {
        // Each rebuild starts from scratch, so removed queue rows disappear and the remaining rows
        // are recreated.
        adapters.clear();
        final String[] selectColumns = new String[] { "_id",
                "status",
                "card"
        };
        // Rows are sorted by descending _id.
        final Cursor cursor = context.getContentResolver().query(QueuedCards.getContentUri(context), selectColumns,
                null, null, "_id DESC");
        // A null cursor leaves the list empty and posts no message.
        if (cursor != null) {
            try {
                final int cardColumn = cursor.getColumnIndex("card");
                final int statusColumn = cursor.getColumnIndex("status");
                final int indexColumn = cursor.getColumnIndex("_id");

                while (cursor.moveToNext()) {
                    // The card column stores a serialized CardData blob. An IOException ends the
                    // loop with the rows read so far and skips the empty-queue message, while a
                    // ClassNotFoundException is rethrown unchecked.
                    final CardData data = (CardData) DbUtils.blobToSerializable(cursor, cardColumn);
                    final int status = cursor.getInt(statusColumn);
                    final long id = cursor.getLong(indexColumn);
                    final ItemAdapter adapter = new ItemAdapter(context, data, status, id, pictureLoader, pictureSize);
                    adapters.add(adapter);
                }
                // An empty queue triggers the message on every rebuild, including the first one in
                // the constructor.
                if (adapters.size() == 0) {
                    new PicturesUploadedMessage().post();
                }
            } catch (IOException e) {
                AssertDebug.fail(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                // The cursor is closed on every path, including the rethrow.
                cursor.close();
            }
        }
    }

    private static class QueuedCardsContentObserver extends WeakContentObserver<PostPhotoListAdapter> {

        public QueuedCardsContentObserver(PostPhotoListAdapter callback, Context context, Handler handler) {
            super(callback, context, handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PostPhotoListAdapter adapter = getCallback();
            // If the adapter is gone, the change is ignored.
            if (adapter != null) {
                adapter.updateAdapters();
                // Notifying only after the rebuild means the list reads the new count.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
