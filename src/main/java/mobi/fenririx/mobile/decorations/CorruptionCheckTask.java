package mobi.fenririx.mobile.decorations;

import android.graphics.BitmapFactory;

import mobi.fenririx.common.async.CallbackAsyncTask;

/**
 * Counts the downloaded decoration pictures that are missing or cannot be read; the editor restores
 * the decorations from the server when the count is above 0.
 */
public class CorruptionCheckTask extends CallbackAsyncTask<Integer> {
    private final Decorations decorations;

    public CorruptionCheckTask(Decorations decorations) {
        this.decorations = decorations;
    }

    @Override
    protected Integer doTask() throws Exception {
        int corrupted = 0;
        for (CardDecoration decoration : decorations.getAll()) {
            if (isCorrupted(decoration.image) || isCorrupted(decoration.bottomImage)) {
                corrupted++;
            }
        }
        return corrupted;
    }

    private static boolean isCorrupted(String image) {
        if (image == null || !image.startsWith("/")) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, options);
        return options.outWidth <= 0;
    }
}
