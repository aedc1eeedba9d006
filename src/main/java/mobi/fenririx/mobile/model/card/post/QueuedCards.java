/*
 * Each call works directly on the app's shared SQLiteDatabase. A Uri with a second path segment,
 * the row id, limits the statement to that row by putting _id=? before the caller's selection and
 * the id before its arguments. Cursors watch the Uri they were queried with. After a change,
 * observers of the table are always notified, and observers of the row too when a row Uri was
 * used. insert ignores the Uri it is given and returns the new row's Uri.
 */
package mobi.fenririx.mobile.model.card.post;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.fenririx.mobile.common.CommonApp;

/**
 * The queue of cards to post, a content provider over the queued_cards table: content://AUTHORITY/
 * queued_cards and .../queued_cards/ROW. Columns _id, status (0 queued, 1 posting, 9999 failed), card and
 * params (serialized objects) and request_id. Each change is told to the observers of the table and of
 * the row.
 */
public class QueuedCards extends ContentProvider {
    public static final String TABLE = "queued_cards";
    public static final int STATUS_QUEUED = 0;
    public static final int STATUS_POSTING = 1;
    /**
     * Statuses are compared as strings in status=? selections, such as "9999".
     */
    public static final int STATUS_FAILED = 9999;

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + CommonApp.Util.getCommonApp(context).getContentProviderAuthority() + "/" + TABLE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return CommonApp.Util.getCommonApp(getContext()).getDb();
    }

    private static boolean isRow(Uri uri) {
        // For a row Uri the segments are queued_cards and the id.
        return uri.getPathSegments().size() >= 2;
    }

    private static String rowSelection(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // For example, selection "status=?" with args ["0"] on row 7 becomes "_id=? AND
        // (status=?)" with ["7", "0"]; the parentheses keep an OR in the caller's selection from
        // reaching rows other than 7.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // parseId reads the last path segment as the id, so it has to be a number.
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db().query(TABLE, projection, rowSelection(uri, selection), rowArgs(uri, selectionArgs), null, null, sortOrder);
        // This lets the cursor be told when notifyChange fires for this Uri, or for the table Uri
        // that every change notifies.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException when the insert fails, instead of returning -1.
        long id = db().insertOrThrow(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(getContentUri(getContext()), id);
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(TABLE, values, rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        // Observers are only notified when rows actually changed; the same is done in delete.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(TABLE, rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        Uri table = getContentUri(getContext());
        getContext().getContentResolver().notifyChange(table, null);
        if (!uri.equals(table)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
