/*
 * Each start command is run on one worker thread: handle applies the intent's action to the
 * QueuedCards provider, then postQueued posts every row whose status is queued, oldest _id first,
 * and finally the service is asked to stop for that start id. A row goes from queued to posting,
 * and then is either deleted after the server answers or marked failed. For each card, post gets a
 * picture file, either rendered or the source picture as it is, and sends it as a multipart
 * request. While that request body is written, ProgressEntity posts the bytes sent so far.
 */
package mobi.fenririx.mobile.model.card.post;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.db.DbUtils;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * Posts cards through the QueuedCards queue, one at a time in queue order. Extra "action": 0 queues the
 * "card" with its "params" and "request_id", 1 queues row "id" again, 2 removes row "id", 3 (app start)
 * takes up the rows left posting. A card is rendered (unless params.postOriginal), kept in the gallery on
 * its first try when params.saveToGallery, uploaded with progress (PostProgress) and its row removed
 * (CardPosted); on failure its row is marked failed (CardPostFailed).
 */
public class PostCardService extends Service {
    public static final String URL = "https://photos.example/api/v4/cards";
    /**
     * The card's sourceService value for which the share id is also sent, as the instagram_id
     * part.
     */
    private static final int SOURCE_SERVICE_INSTAGRAM = 2;

    /**
     * Having only one thread means commands run one after another in the order they arrive, so two
     * postQueued loops never take rows from the queue at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is only started with
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand is called on the main thread, so the database work and the upload are
        // moved to the worker thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                    postQueued();
                } catch (Exception e) {
                    Log.e(e);
                }
                // stopSelf(startId) only stops the service if no later start came in, so a command
                // still waiting on the worker keeps the service alive.
                stopSelf(startId);
            }
        });
        // If the process is killed the service is not restarted; rows it left as posting are
        // returned to the queue by action 3 when the app starts again.
        return START_NOT_STICKY;
    }

    /**
     * For example, id 7 gives .../queued_cards/7, which QueuedCards turns into the selection
     * _id=?.
     */
    private Uri row(long id) {
        return ContentUris.withAppendedId(QueuedCards.getContentUri(this), id);
    }

    private void setStatus(Uri uri, int status, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getContentResolver().update(uri, values, selection, selectionArgs);
    }

    private void handle(Intent intent) throws IOException {
        // A null intent or a missing extra gives -1, which matches no action below, so only
        // postQueued runs.
        int action = intent == null ? -1 : intent.getIntExtra("action", -1);
        long id = intent == null ? -1 : intent.getLongExtra("id", -1);
        if (action == 0) {
            ContentValues values = new ContentValues();
            values.put("status", QueuedCards.STATUS_QUEUED);
            // Card and params are stored as Java-serialized blobs and read back by
            // DbUtils.blobToSerializable in postQueued, so both classes must stay readable with
            // their serialVersionUID.
            values.put("card", toBlob(intent.getSerializableExtra("card")));
            values.put("params", toBlob(intent.getSerializableExtra("params")));
            values.put("request_id", intent.getStringExtra("request_id"));
            getContentResolver().insert(QueuedCards.getContentUri(this), values);
        } else if (action == 1) {
            setStatus(row(id), QueuedCards.STATUS_QUEUED, null, null);
        } else if (action == 2) {
            getContentResolver().delete(row(id), null, null);
        } else if (action == 3) {
            // Updates the whole table with a status=? selection, so every row left as posting,
            // from a run that was cut short, goes back to queued.
            setStatus(QueuedCards.getContentUri(this), QueuedCards.STATUS_QUEUED, "status=?",
                    new String[]{Integer.toString(QueuedCards.STATUS_POSTING)});
        }
    }

    private static byte[] toBlob(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    private void postQueued() throws IOException, ClassNotFoundException {
        // The query is made again on every pass, so rows added or queued again while a card was
        // uploading are still picked up; the loop ends only when no queued row is left.
        while (true) {
            Cursor cursor = getContentResolver().query(QueuedCards.getContentUri(this),
                    new String[]{"_id", "card", "params", "request_id"}, "status=?",
                    new String[]{Integer.toString(QueuedCards.STATUS_QUEUED)}, "_id");
            long id;
            CardData card;
            PostCardParams params;
            String requestKey;
            // Only the first row is read, and the cursor is closed before the upload, so it is not
            // held open while posting.
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    return;
                }
                id = cursor.getLong(0);
                card = (CardData) DbUtils.blobToSerializable(cursor, 1);
                params = (PostCardParams) DbUtils.blobToSerializable(cursor, 2);
                requestKey = cursor.getString(3);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Marking the row as posting before the upload keeps the next query from picking it
            // again and lets observers show it as in progress.
            setStatus(row(id), QueuedCards.STATUS_POSTING, null, null);
            try {
                post(id, card, params, requestKey);
            } catch (Exception e) {
                Log.e(e);
                setStatus(row(id), QueuedCards.STATUS_FAILED, null, null);
                new CardPostFailed(requestKey).post();
            }
        }
    }

    private void post(long id, CardData card, PostCardParams params, String requestKey) throws Exception {
        CommonApp app = CommonApp.Util.getCommonApp(this);
        Auth auth = app.getAuth();
        if (!auth.isLoggedIn()) {
            auth.doPhantomLogIn();
        }
        File file;
        if (params.postOriginal) {
            file = originalFile(app.getDefaultHttpClient(), card);
        } else {
            // No captured frame picture is given here, unlike the editor's render, so the card is
            // drawn from its own data.
            Bitmap picture = CardsUtils.renderCard(this, new Decorations(app.getDb()), card, null, params.withWatermark);
            file = File.createTempFile("card", ".jpg", getCacheDir());
            CardsUtils.writeJpeg(picture, new FileOutputStream(file));
            if (params.saveToGallery) {
                CardsUtils.saveCard(this, picture, card);
                // Kept once: the row's params now say so, and a retry adds no copy.
                ContentValues values = new ContentValues();
                // This branch is only reached when postOriginal is false, so the rebuilt params,
                // where postOriginal starts false, lose nothing but saveToGallery.
                values.put("params", toBlob(new PostCardParams(params.shareOnFacebook, false, params.withWatermark)));
                getContentResolver().update(row(id), values, null, null);
            }
        }
        Charset utf8 = Charset.forName("UTF-8");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new FileBody(file, "image/jpeg"));
        // Tags are sent even when empty, but the caption only when it is switched on and not
        // empty.
        if (card.tags != null) {
            entity.addPart("tags", new StringBody(card.tags, utf8));
        }
        if (card.withCaption && Utils.isNotEmpty(card.caption)) {
            entity.addPart("message", new StringBody(card.caption, utf8));
        }
        if (card.sourceService == SOURCE_SERVICE_INSTAGRAM && card.sourceServiceShareId != null) {
            entity.addPart("instagram_id", new StringBody(card.sourceServiceShareId, utf8));
        }
        if (params.shareOnFacebook) {
            entity.addPart("facebook", new StringBody("1", utf8));
        }
        HttpPost request = new HttpPost(URL);
        // The last argument becomes PostProgress.pictureRendered: true unless the source picture
        // is posted as it is.
        request.setEntity(new ProgressEntity(entity, id, !params.postOriginal));
        // The API response is read by idParser, which gives the new card's "id".
        String postedCardId = app.getDefaultHttpClient().execute(request, new ApiResponseHandler<String>(idParser));
        // The row is deleted only after the server has answered, and before CardPosted is posted,
        // so listeners of the message find the queue already updated.
        getContentResolver().delete(row(id), null, null);
        new CardPosted(requestKey, postedCardId, file.getPath()).post();
    }

    /** The source picture as a file: itself, or a copy of a gallery picture or a picture on the web. */
    private File originalFile(HttpClient client, CardData card) throws IOException {
        // A Uri without a scheme is taken as a local path, just like a file Uri.
        String scheme = card.source.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(card.source.getPath());
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            return file;
        }
        File file = File.createTempFile("original", ".jpg", getCacheDir());
        // This covers both http and https. The temp file is deleted first, so its existence
        // afterwards shows that FileResult wrote the download.
        if (scheme.startsWith("http")) {
            file.delete();
            client.execute(card.source.toString(), new FileResult(file));
            if (!file.exists()) {
                throw new IOException("not downloaded: " + card.source);
            }
        } else {
            // Other schemes, such as content Uris, are opened through CardsUtils.openSource; both
            // streams are closed even if the copy throws.
            InputStream in = CardsUtils.openSource(this, card.source);
            OutputStream out = new FileOutputStream(file);
            try {
                Utils.copy(in, out);
            } finally {
                Utils.closeSilently(in);
                Utils.closeSilently(out);
            }
        }
        return file;
    }

    /**
     * Reads the fields of the response object one by one until the first token that is not a field
     * name, such as END_OBJECT. Nested values of other keys are jumped over with skipChildren. It
     * gives null when there is no "id".
     */
    private final DataParser<String> idParser = new DataParser<String>() {
        @Override
        public String parse(JsonParser parser) throws IOException {
            String id = null;
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                if ("id".equals(name)) {
                    id = parser.getText();
                } else {
                    parser.skipChildren();
                }
            }
            return id;
        }
    };

    /** Tells the upload's progress while the request body is written. */
    private static class ProgressEntity extends HttpEntityWrapper {
        /**
         * Progress is reported each time the count of bytes sent crosses a multiple of 16 KiB.
         */
        private static final long STEP = 16 * 1024;
        private final long itemId;
        private final boolean rendered;

        ProgressEntity(HttpEntity entity, long itemId, boolean rendered) {
            super(entity);
            this.itemId = itemId;
            this.rendered = rendered;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            final long size = getContentLength();
            // Posts a 0 first, so listeners learn the total size before any bytes go out.
            new PostProgress(itemId, 0, size, rendered).post();
            super.writeTo(new FilterOutputStream(out) {
                private long sent;

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    out.write(buffer, offset, length);
                    long before = sent;
                    sent += length;
                    // For example, with before = 16000 and sent = 17000, 16000/16384 = 0 and
                    // 17000/16384 = 1, so a message is posted. The last write is always reported
                    // through sent == size, even when it crosses no step.
                    if (sent / STEP != before / STEP || sent == size) {
                        new PostProgress(itemId, sent, size, rendered).post();
                    }
                }

                @Override
                public void write(int b) throws IOException {
                    // Single-byte writes are passed to the array write so that they are counted
                    // too.
                    write(new byte[]{(byte) b}, 0, 1);
                }
            });
        }
    }
}
