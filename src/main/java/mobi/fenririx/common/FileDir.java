package mobi.fenririx.common;

import java.io.File;

import android.content.Context;

/** The app's cache folder, set when the application starts: external storage when present, else internal. */
public final class FileDir {

    private static String cache;

    private FileDir() {
    }

    public static void load(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        cache = dir.getAbsolutePath();
    }

    public static void unload(Context context) {
        cache = null;
    }

    public static String cache() {
        return cache;
    }
}
