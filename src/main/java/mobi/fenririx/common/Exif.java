package mobi.fenririx.common;

import java.io.IOException;

import android.media.ExifInterface;

/** Reads EXIF data of picture files. */
public class Exif {

    private static final Exif HELPER = new Exif();

    public static Exif helper() {
        return HELPER;
    }

    /** The EXIF orientation code (1-8) of the picture file; 0 when unknown or unreadable. */
    public int orientation(String filePath) {
        if (filePath == null) {
            return 0;
        }
        try {
            return new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            return 0;
        }
    }
}
