/*
 * Each public method first works out a rotation in degrees (the EXIF angle when asked, plus the
 * extra rotation for card thumbnails) and then calls decode. decode reads the picture twice: a
 * first pass for its size only, then a second for the pixels at a power-of-two subsample, which it
 * rotates if needed. The thumbnail methods then shrink the result to fit the box, or crop it to a
 * centred square. For a content Uri the EXIF data is read from the file path the media store
 * reports; file Uris and plain paths are read directly.
 */
package mobi.fenririx.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

/**
 * Decodes pictures from files or content Uris no bigger than needed: subsampled so as to still cover
 * the size asked for. The boolean argument turns the picture upright as its EXIF orientation says
 * (pictures from the camera and gallery). A missing file throws; an undecodable one gives null.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /** Subsampled so as to still cover width x height, for a centre-crop display. */
    public static Bitmap loadOptimizedForCenterCrop(String filePath, int width, int height, boolean useExifOrientation) throws IOException {
        return decode(null, null, filePath, width, height, exifDegrees(filePath, useExifOrientation));
    }

    public static Bitmap loadOptimizedForCenterCrop(Context context, Uri source, int width, int height, boolean useExifOrientation) throws IOException {
        return decode(context, source, null, width, height, exifDegrees(context, source, useExifOrientation));
    }

    /** Scaled down to fit inside maxWidth x maxHeight. */
    public static Bitmap createBitmapThumbnail(String filePath, int maxWidth, int maxHeight, boolean useExifOrientation) throws IOException {
        Bitmap bitmap = decode(null, null, filePath, maxWidth, maxHeight, exifDegrees(filePath, useExifOrientation));
        return fitInside(bitmap, maxWidth, maxHeight);
    }

    public static Bitmap createBitmapThumbnail(Context context, Uri source, int maxWidth, int maxHeight, boolean useExifOrientation) throws IOException {
        Bitmap bitmap = decode(context, source, null, maxWidth, maxHeight, exifDegrees(context, source, useExifOrientation));
        return fitInside(bitmap, maxWidth, maxHeight);
    }

    /** A size x size centre crop, turned by rotation degrees (after the EXIF orientation, if used). */
    public static Bitmap createCardThumbnail(String fileName, int size, boolean useExifOrientation, int rotation) throws IOException {
        // decode normalises the summed angle, so EXIF 270 plus a rotation of 180 gives 450, which
        // becomes 90.
        Bitmap bitmap = decode(null, null, fileName, size, size, exifDegrees(fileName, useExifOrientation) + rotation);
        if (bitmap == null) {
            return null;
        }
        // Centred square crop: a 640x480 bitmap gives side 480, x offset (640-480)/2 = 80 and y
        // offset 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // The square is rescaled whenever its side differs from size, so a picture smaller than
        // size is enlarged.
        return side == size ? square : Bitmap.createScaledBitmap(square, size, size, true);
    }

    private static int exifDegrees(String filePath, boolean useExifOrientation) {
        if (!useExifOrientation) {
            return 0;
        }
        // Only the three plain rotations turn the picture; normal, mirrored and unknown (0)
        // orientations give 0 degrees.
        switch (Exif.helper().orientation(filePath)) {
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }

    private static int exifDegrees(Context context, Uri source, boolean useExifOrientation) {
        // If the media store has no path, Exif.orientation gets null and returns 0, so the picture
        // is not turned.
        String path = ContentResolver.SCHEME_CONTENT.equals(source.getScheme())
                ? BitmapInput.convertMediaUriToPath(context, source) : source.getPath();
        return exifDegrees(path, useExifOrientation);
    }

    private static InputStream open(Context context, Uri source, String filePath) throws IOException {
        if (filePath != null) {
            return new FileInputStream(filePath);
        }
        // A Uri with no scheme is read as a bare file path.
        if (source.getScheme() == null || ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            return new FileInputStream(source.getPath());
        }
        return context.getContentResolver().openInputStream(source);
    }

    private static Bitmap decode(Context context, Uri source, String filePath, int width, int height, int degrees) throws IOException {
        // Maps any angle into 0..359, negatives included: -90 gives ((-90 % 360) + 360) % 360 =
        // 270.
        degrees = ((degrees % 360) + 360) % 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass decodes only the header, so outWidth and outHeight hold the full picture
        // size and no pixel memory is used.
        options.inJustDecodeBounds = true;
        InputStream in = open(context, source, filePath);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            Utils.closeSilently(in);
        }
        // A stream the decoder cannot read leaves the bounds unset (not positive), so the method
        // returns null instead of decoding it.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // A quarter turn swaps width and height, so the sample size is judged against the upright
        // size.
        boolean turned = degrees == 90 || degrees == 270;
        int pictureWidth = turned ? options.outHeight : options.outWidth;
        int pictureHeight = turned ? options.outWidth : options.outHeight;
        int sampleSize = 1;
        // The next doubling is taken only while both halved sides still reach the target:
        // 4000x3000 for 500x500 goes to 2, then 4, and stops there because 3000/8 = 375 < 500, so
        // it decodes at 1000x750.
        while (pictureWidth / (sampleSize * 2) >= width && pictureHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = open(context, source, filePath);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            Utils.closeSilently(in);
        }
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating makes a new bitmap with filtering; the sides swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap fitInside(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 1000x750 in 200x200 gives min(0.2, 0.267) = 0.2,
        // so 200x150; Math.max keeps each side at least one pixel.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
