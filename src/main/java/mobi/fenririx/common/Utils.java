/*
 * Small static helpers shared by the app: string emptiness, int comparison, network checks,
 * temporary files, and closing or copying streams.
 */
package mobi.fenririx.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

    private Utils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static int compareInts(int lhs, int rhs) {
        // Compares directly, so it cannot overflow the way lhs - rhs does with Integer.MIN_VALUE
        // and 1.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Parallel downloads worth running on the given network: more on Wi-Fi, one with no network known. */
    public static int threadCountForNetwork(NetworkInfo info) {
        if (info == null) {
            return 1;
        }
        // Wi-Fi and Ethernet give 4; any other type, mobile for example, gives 2.
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_ETHERNET:
            return 4;
        default:
            return 2;
        }
    }

    /** Creates a new empty file with a unique name in dir (made if missing). */
    public static File reserveTempFile(String dir, String suffix) throws IOException {
        File folder = new File(dir);
        // The result of mkdirs is not checked, since it is also false for a folder that already
        // exists; createTempFile throws IOException if it cannot create the file.
        folder.mkdirs();
        return File.createTempFile("tmp", suffix, folder);
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure on close is dropped, so a cleanup in finally does not hide the first
                // exception.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies to end of stream in 8 KB chunks; neither stream is flushed or closed here.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
