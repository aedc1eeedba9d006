package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The decorations of the editor as the decorations table holds them, read afresh on every call so that
 * a finished sync shows at once. Maps are keyed by decoration id, in display order.
 */
public class Decorations {
    private static final String TABLE = "decorations";

    /** Built-in frames; the first is the caption's style when no frame is chosen. */
    public static final Frame[] FRAMES = {new Frame(0, "#FFFFFF")};

    private final SQLiteDatabase db;

    public Decorations(SQLiteDatabase db) {
        this.db = db;
    }

    public Map<Integer, Filter> getFilters() {
        return load(CardDecoration.TYPE_FILTER, Filter.class);
    }

    public Map<Integer, Frame> getFrames() {
        return load(CardDecoration.TYPE_FRAME, Frame.class);
    }

    public Map<Integer, CardDecoration> getHearts() {
        return load(CardDecoration.TYPE_HEART, CardDecoration.class);
    }

    public Map<Integer, CardDecoration> getEffects() {
        return load(CardDecoration.TYPE_EFFECT, CardDecoration.class);
    }

    public Map<Integer, CardDecoration> getBeautifiers() {
        return load(CardDecoration.TYPE_BEAUTIFIER, CardDecoration.class);
    }

    public Map<Integer, CardDecoration> getCircles() {
        return load(CardDecoration.TYPE_CIRCLE, CardDecoration.class);
    }

    /** Every decoration, of any type. */
    public Collection<CardDecoration> getAll() {
        return load(-1, CardDecoration.class).values();
    }

    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(db, TABLE) == 0;
    }

    /** The version of the decorations last synced from the server; 0 while only the bundled ones exist. */
    public int getVersion(Context context) {
        return DecorationsSyncService.getVersion(context);
    }

    /** Stores the decorations in place of the rows with their ids, in one transaction. */
    public void save(Collection<CardDecoration> decorations) {
        db.beginTransaction();
        try {
            for (CardDecoration decoration : decorations) {
                db.replaceOrThrow(TABLE, null, decoration.toValues());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private <T extends CardDecoration> Map<Integer, T> load(int type, Class<T> kind) {
        Map<Integer, T> result = new LinkedHashMap<Integer, T>();
        Cursor cursor = type < 0 ? db.query(TABLE, null, null, null, null, null, "sort_order, _id")
                : db.query(TABLE, null, "type=?", new String[]{Integer.toString(type)}, null, null, "sort_order, _id");
        try {
            while (cursor.moveToNext()) {
                CardDecoration decoration = CardDecoration.fromCursor(cursor);
                result.put(decoration.id, kind.cast(decoration));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
