/*
 * Rebuilds a Java-serialized object stored as a blob in a cursor column.
 */
package mobi.fenririx.common.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import android.database.Cursor;

public final class DbUtils {

    private DbUtils() {
    }

    /** The object serialized into the blob column; null for a null blob. */
    public static Object blobToSerializable(Cursor cursor, int columnIndex) throws IOException, ClassNotFoundException {
        byte[] blob = cursor.getBlob(columnIndex);
        if (blob == null) {
            return null;
        }
        // readObject throws ClassNotFoundException when the class is not present, and an
        // IOException for bytes that are not a serialization stream.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
