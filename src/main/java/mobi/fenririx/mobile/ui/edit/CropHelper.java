/*
 * Reads the crop request's extras once, in the constructor, and uses them when onSaveClicked gets
 * the Uri of the rendered card, building the result Intent and finishing the activity. Any
 * IOException while copying or decoding turns the whole result into RESULT_CANCELED.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * Answers another app's crop request (com.android.camera.action.CROP) with the rendered card: copied to
 * the request's "output" Uri if it gave one, as a small bitmap in "data" if it asked with "return-data",
 * and as the result's data Uri in any case.
 */
public class CropHelper {
    /**
     * Edge, in pixels, of the square bitmap put in "data"; the card is scaled to it whatever its
     * shape.
     */
    private static final int DATA_SIZE = 256;

    private final Uri output;
    private final boolean returnData;

    public CropHelper(Activity activity, Intent intent) {
        Bundle extras = intent.getExtras();
        output = extras != null ? (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT) : null;
        // Missing extras mean neither an output copy nor returned data.
        returnData = extras != null && extras.getBoolean("return-data");
    }

    public void onSaveClicked(Uri renderedUri, Activity activity) {
        Intent result = new Intent();
        // The data Uri is set first, so it is part of the result even when neither extra was asked
        // for.
        result.setData(renderedUri);
        try {
            if (output != null) {
                InputStream in = CardsUtils.openSource(activity, renderedUri);
                OutputStream out = null;
                try {
                    // The finally block closes both streams, also when openOutput or the copy
                    // throws; out may still be null there.
                    out = CardsUtils.openOutput(activity, output);
                    Utils.copy(in, out);
                } finally {
                    Utils.closeSilently(in);
                    Utils.closeSilently(out);
                }
            }
            if (returnData) {
                InputStream in = CardsUtils.openSource(activity, renderedUri);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                Utils.closeSilently(in);
                result.putExtra("data", Bitmap.createScaledBitmap(bitmap, DATA_SIZE, DATA_SIZE, true));
            }
            activity.setResult(Activity.RESULT_OK, result);
        } catch (IOException e) {
            Log.e(e);
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
    }
}
