/*
 * Builds a card's square picture on the CPU and saves pictures to the gallery. When renderCard
 * gets no captured picture, createFrame decodes the source at a reduced size and fits it into a
 * square BgrBitmap. applyEffect then maps each output pixel back into that frame through
 * sourceMapping and runs it through the colour matrices. renderCard finally draws the filter,
 * frame, caption and watermark on top, in that order. The static watermarks list is shared state
 * that renderCard fills on first need; watermark numbers from the card or its decorations count
 * from 1 into it.
 */
package mobi.fenririx.mobile.model.card;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.gl.PreviewRenderer;

/**
 * Making a card's picture on the CPU: the square frame from the source, the effects (the same
 * arithmetic as the preview's shader), the overlays, and saving pictures to the phone's gallery.
 */
public class CardsUtils {
    /**
     * Side in pixels of every card that renderCard outputs; frames, filters and the caption are
     * all laid out at this size.
     */
    public static final int CARD_SIZE = 640;

    /** The watermark drawables; card.watermark counts from 1 into this list. */
    public static List<Integer> watermarks = new ArrayList<Integer>();

    /**
     * Reads the resource ids in array order, 0 for an entry without a resource, into a new list
     * that replaces watermarks whole at the end.
     */
    public static void loadWatermarkIds(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.watermarks);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getResourceId(i, 0));
        }
        // A TypedArray must be handed back with recycle once read.
        array.recycle();
        watermarks = ids;
    }

    /** A new file path in the folder, named after the time: IMG_20140214_093000.jpg, then _1, _2... */
    public static String generateCardFileName(String dirPath) {
        // Locale.US keeps the digits of the time stamp ASCII whatever the phone's language.
        String base = dirPath + "/IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = base + ".jpg";
        // Counts up from 1 until no file has the name, so a second card in the same second gets
        // IMG_..._1.jpg.
        for (int i = 1; new File(name).exists(); i++) {
            name = base + "_" + i + ".jpg";
        }
        return name;
    }

    /** Has the phone's gallery list the picture file, if asked; its place is in the file's EXIF. */
    public static void saveSourceInCameraRoll(CardData card, String filePath, boolean visibleInGallery, Context context) {
        if (visibleInGallery) {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{"image/jpeg"}, null);
        }
    }

    /** A card for a picture of the gallery (content Uri) or a file, turned as the gallery says. */
    public static CardData createCardFromUri(Context context, Uri uri) {
        CardData card = new CardData();
        card.source = uri;
        card.createTime = System.currentTimeMillis();
        // Only content Uris are asked for their orientation; file Uris keep the default code 1.
        // The gallery's column holds degrees, so 90 becomes code 8, 180 code 3, 270 code 6, and 0
        // falls to 1.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty result leaves the card upright.
                    if (cursor.moveToFirst()) {
                        card.setOrientation(cursor.getInt(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return card;
    }

    /** Adds the rendered card to the phone's gallery, its tags in the description; gives its Uri there. */
    public static Uri saveCard(Context context, Bitmap picture, CardData card) throws IOException {
        String title = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Without tags there is no description, and describe then writes nothing.
        String description = card.tags == null ? null : Tags.serializeDescription(card.tags, null);
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), picture, title, description);
        // insertImage gives null when the gallery refuses the picture.
        if (uri == null) {
            throw new IOException("the gallery did not take the card");
        }
        describe(context, uri, description);
        return Uri.parse(uri);
    }

    /**
     * Writes the description (the tags) into the gallery row that insertImage made, as newer Android
     * keeps no description given to insertImage. Nothing is written without a row or a description.
     */
    public static void describe(Context context, String savedUri, String description) {
        if (savedUri != null && description != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            context.getContentResolver().update(Uri.parse(savedUri), values, null, null);
        }
    }

    public static void writeJpeg(Bitmap picture, OutputStream out) throws IOException {
        // Closing the buffer in finally also closes the caller's stream, even when compress fails;
        // 90 is the JPEG quality.
        OutputStream buffered = new BufferedOutputStream(out);
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, buffered);
        } finally {
            buffered.close();
        }
    }

    public static InputStream openSource(Context context, Uri source) throws IOException {
        String scheme = source.getScheme();
        // A Uri without a scheme is a bare file path; the caller must close the returned stream.
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(source.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(source);
        // A null stream becomes an IOException, so callers only need to catch IOException.
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        return in;
    }

    public static OutputStream openOutput(Context context, Uri output) throws IOException {
        if (output.getScheme() == null || "file".equals(output.getScheme())) {
            return new FileOutputStream(output.getPath());
        }
        OutputStream out = context.getContentResolver().openOutputStream(output);
        if (out == null) {
            throw new IOException("cannot write " + output);
        }
        return out;
    }

    /** The source filling the square (cropped), moved as card.matrix says. */
    public static BgrBitmap createRendererFrame(Context context, CardData card, int size) throws IOException {
        return createFrame(context, card, size, false);
    }

    /** The whole source inside the square, with white borders, moved as card.matrix says. */
    public static BgrBitmap createRendererFrameWithBorders(Context context, CardData card, int size) throws IOException {
        return createFrame(context, card, size, true);
    }

    private static BgrBitmap createFrame(Context context, CardData card, int size, boolean borders) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, and the stream is reopened because decoding used it
        // up.
        options.inJustDecodeBounds = true;
        InputStream in = openSource(context, card.source);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        // Halves the picture while the shorter side stays at least size after halving. A 3000x4000
        // source at 640 gets 4 (3000/8 = 375 is too small), so it decodes to 750x1000 and is never
        // scaled up from below size.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = openSource(context, card.source);
        Bitmap source = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (source == null) {
            throw new IOException("not a picture: " + card.source);
        }
        Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // This colour shows wherever the picture leaves the square uncovered.
        canvas.drawColor(borders ? Color.WHITE : Color.BLACK);
        Matrix matrix = new Matrix();
        float width = source.getWidth();
        float height = source.getHeight();
        // Maps the source into the unit square: min fits the whole picture, max fills the square
        // and crops. For 750x1000 with borders the scale is 1/1000, the picture is 0.75 wide and
        // is moved 0.125 right; without borders the scale is 1/750, it is 1.333 tall and is moved
        // up 0.1667.
        float scale = borders ? Math.min(1 / width, 1 / height) : Math.max(1 / width, 1 / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((1 - width * scale) / 2, (1 - height * scale) / 2);
        // The user's matrix works in unit-square coordinates, after fitting and before pixels, so
        // it holds for any source size and any output size.
        if (card.matrix != null) {
            Matrix user = new Matrix();
            user.setValues(card.matrix);
            matrix.postConcat(user);
        }
        matrix.postScale(size, size);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The frame is copied into BGR bytes by fromBitmap.
        source.recycle();
        return BgrBitmap.fromBitmap(frame);
    }

    /**
     * Where a point of the shown square comes from in the source square, both centred on 0: the source
     * point is {m[0] x + m[1] y, m[2] x + m[3] y}. The preview's shader takes the same numbers.
     */
    public static float[] sourceMapping(int orientation) {
        // The matrix rows (a, b) and (c, d) start as the identity. One turn sets (a, b) to the old
        // (c, d) and (c, d) to minus the old (a, b). Code 8 (one turn) gives {0, 1, -1, 0}, so the
        // shown point (0.5, 0) on the right edge reads the source at (0, -0.5), its top edge.
        float a = 1, b = 0, c = 0, d = 1;
        for (int i = 0; i < CardData.quarterTurns(orientation); i++) {
            // one quarter turn back: (x, y) -> (y, -x)
            float na = c, nb = d, nc = -a, nd = -b;
            a = na;
            b = nb;
            c = nc;
            d = nd;
        }
        // Negating the first row flips the source's x after the turns.
        if (CardData.isMirrored(orientation)) {
            a = -a;
            b = -b;
        }
        return new float[]{a, b, c, d};
    }

    /** The colour matrix of the decoration with that id, or null. */
    public static float[] colorMatrix(Decorations decorations, int id) {
        // Id 0 and an unknown id both give null, which transform treats as no change.
        if (id == 0) {
            return null;
        }
        for (CardDecoration decoration : decorations.getAll()) {
            if (decoration.id == id) {
                return decoration.colorMatrix();
            }
        }
        return null;
    }

    /**
     * Turns the frame as the orientation says and applies, in the preview's order, sharpening, the
     * beautifier, the effect and, outside the circle, the circle's colours. While the renderer captures,
     * the result is its captured frame.
     */
    public static Bitmap applyEffect(BgrBitmap input, int width, int height, int effect, int beautifier,
                                     int sharpness, int circle, float boundingRadius, float boundingX,
                                     float boundingY, int orientation, Decorations decorations, Context context) {
        float[] effectMatrix = colorMatrix(decorations, effect);
        float[] beautifierMatrix = colorMatrix(decorations, beautifier);
        float[] circleMatrix = colorMatrix(decorations, circle);
        float[] mapping = sourceMapping(orientation);
        int[] pixels = new int[width * height];
        float[] color = new float[3];
        float[] around = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres in -0.5 to 0.5; at width 640, x = 0 gives about -0.4992.
                float px = (x + 0.5f) / width - 0.5f;
                float py = (y + 0.5f) / height - 0.5f;
                // Adding 0.5 returns to 0 to 1 before scaling to the frame; clamp catches the
                // edge, where exactly 1 times the width would be one pixel past the end.
                int sx = clamp((int) ((mapping[0] * px + mapping[1] * py + 0.5f) * input.width), input.width - 1);
                int sy = clamp((int) ((mapping[2] * px + mapping[3] * py + 0.5f) * input.height), input.height - 1);
                read(input, sx, sy, color, 1);
                // around becomes the mean of the four neighbours (cleared with weight 0, then a
                // quarter of each). Each channel moves away from that mean by sharpness times the
                // difference, kept within 0 to 255: a pixel of 100 with neighbours averaging 80
                // becomes 120 at sharpness 1.
                if (sharpness > 0) {
                    read(input, sx, sy, around, 0);
                    read(input, clamp(sx + 1, input.width - 1), sy, around, 0.25f);
                    read(input, clamp(sx - 1, input.width - 1), sy, around, 0.25f);
                    read(input, sx, clamp(sy + 1, input.height - 1), around, 0.25f);
                    read(input, sx, clamp(sy - 1, input.height - 1), around, 0.25f);
                    for (int i = 0; i < 3; i++) {
                        color[i] = Math.min(255, Math.max(0, color[i] + sharpness * (color[i] - around[i])));
                    }
                }
                // The beautifier comes before the effect; a null matrix passes the colour through
                // unchanged.
                transform(beautifierMatrix, color);
                transform(effectMatrix, color);
                if (circleMatrix != null) {
                    // The distance is measured in the output square's units. With the defaults
                    // 0.5, 0.5 and 0.3, pixels more than 0.3 of the side from the centre get the
                    // circle's colours.
                    float dx = (x + 0.5f) / width - boundingX;
                    float dy = (y + 0.5f) / height - boundingY;
                    if (Math.sqrt(dx * dx + dy * dy) > boundingRadius) {
                        transform(circleMatrix, color);
                    }
                }
                // Every path keeps the channels within 0 to 255, and the cast truncates the
                // fractions.
                pixels[y * width + x] = Color.rgb((int) color[0], (int) color[1], (int) color[2]);
            }
        }
        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (PreviewRenderer.isCapturing()) {
            PreviewRenderer.frameBitmap = result;
        }
        return result;
    }

    private static int clamp(int value, int max) {
        return Math.min(max, Math.max(0, value));
    }

    /** Weight 1 reads the pixel into color; 0 clears color; other weights add that share of the pixel. */
    private static void read(BgrBitmap input, int x, int y, float[] color, float weight) {
        // Three bytes per pixel, row after row; offset + 2 - i reads red first from the BGR order.
        int offset = (y * input.width + x) * 3;
        for (int i = 0; i < 3; i++) {
            float value = weight * (input.data[offset + 2 - i] & 0xFF);
            // Weights 1 and 0 overwrite the channel; any other weight adds to it, which is how the
            // neighbour mean is built up.
            color[i] = weight == 1 || weight == 0 ? value : color[i] + value;
        }
    }

    /**
     * Rows of five numbers: red, green and blue factors, an alpha factor taken against full alpha
     * 255, and an offset. Only the first three rows are used, so alpha is left alone.
     */
    private static void transform(float[] m, float[] color) {
        if (m == null) {
            return;
        }
        // The inputs are saved first so that each row reads the original colour, not one already
        // changed by an earlier row.
        float r = color[0];
        float g = color[1];
        float b = color[2];
        for (int row = 0; row < 3; row++) {
            float value = m[row * 5] * r + m[row * 5 + 1] * g + m[row * 5 + 2] * b + m[row * 5 + 3] * 255 + m[row * 5 + 4];
            color[row] = Math.min(255, Math.max(0, value));
        }
    }

    /**
     * The finished card: the picture (the editor's capture, or rendered here from the card when null) with
     * its glow, frame, caption and, if asked, watermark.
     */
    public static Bitmap renderCard(Context context, Decorations decorations, CardData card, Bitmap picture,
                                    boolean withWatermark) throws IOException {
        if (picture == null) {
            // Source type 0 gets the whole picture with white borders; any other type gets it
            // cropped to fill the square.
            BgrBitmap frame = card.sourceType == 0 ? createRendererFrameWithBorders(context, card, CARD_SIZE)
                    : createRendererFrame(context, card, CARD_SIZE);
            picture = applyEffect(frame, CARD_SIZE, CARD_SIZE, card.effect, card.beautifier, card.sharpness,
                    card.circle, card.boundingRadius, card.boundingX, card.boundingY, card.getOrientation(),
                    decorations, context);
        }
        // The copy is a new mutable bitmap, so the Canvas draws on it and not on the caller's
        // picture.
        Bitmap result = Bitmap.createScaledBitmap(picture, CARD_SIZE, CARD_SIZE, true).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // An id of 0 means no filter or frame; each layer is drawn over the ones before it.
        Filter filter = card.filter != 0 ? decorations.getFilters().get(card.filter) : null;
        if (filter != null) {
            drawIfAny(canvas, filter.getImage(context, CARD_SIZE, CARD_SIZE), paint);
        }
        Frame frame = card.frame != 0 ? decorations.getFrames().get(card.frame) : null;
        if (frame != null) {
            drawIfAny(canvas, frame.getImage(context, CARD_SIZE, CARD_SIZE), paint);
            // A compound frame draws its bottom image over its main image.
            if (frame.isCompound()) {
                drawIfAny(canvas, frame.getBottomImage(context, CARD_SIZE, CARD_SIZE), paint);
            }
        }
        if (card.withCaption && card.caption != null && card.caption.length() > 0) {
            // Without a frame the first of Decorations.FRAMES gives the text colour. The text is
            // 640/12 ≈ 53 px high and centred at x = 320, with its baseline at y = 576.
            paint.setColor((frame != null ? frame : Decorations.FRAMES[0]).getTextColor());
            paint.setTextSize(CARD_SIZE / 12f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(card.caption, CARD_SIZE / 2f, CARD_SIZE * 0.9f, paint);
        }
        if (withWatermark) {
            if (watermarks.isEmpty()) {
                loadWatermarkIds(context);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the mark at its pixel size on any screen density.
            options.inScaled = false;
            // Turns the 1-based number into a 0-based index capped at the list's end: number 5
            // with three marks loaded gives index 2.
            int index = Math.min(cardWatermark(card, decorations), watermarks.size()) - 1;
            Bitmap mark = BitmapFactory.decodeResource(context.getResources(), watermarks.get(index), options);
            int position = cardWatermarkPos(card, decorations);
            // Corners 1 and 4 sit on the left edge and 1 and 2 on the top edge; the default 3 puts
            // the mark flush with the bottom right.
            float left = position == 1 || position == 4 ? 0 : CARD_SIZE - mark.getWidth();
            float top = position == 1 || position == 2 ? 0 : CARD_SIZE - mark.getHeight();
            canvas.drawBitmap(mark, left, top, paint);
        }
        return result;
    }

    private static void drawIfAny(Canvas canvas, Bitmap bitmap, Paint paint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    /** The watermark (from 1) that the card's frame or glow asks for, else the card's own. */
    public static int cardWatermark(CardData card, Decorations decorations) {
        CardDecoration decoration = watermarkDecoration(card, decorations);
        // A decoration's own number wins; otherwise the card's, and 1 when the card has none.
        if (decoration != null && decoration.watermarkId > 0) {
            return decoration.watermarkId;
        }
        return card.watermark > 0 ? card.watermark : 1;
    }

    /** The watermark's corner (1 top left, 2 top right, 3 bottom right, 4 bottom left) likewise. */
    public static int cardWatermarkPos(CardData card, Decorations decorations) {
        CardDecoration decoration = watermarkDecoration(card, decorations);
        // The corner is taken from the same decoration, so a frame with a watermark but no corner
        // falls back to the card's corner and never to the filter's.
        if (decoration != null && decoration.watermarkPos > 0) {
            return decoration.watermarkPos;
        }
        return card.watermarkPos > 0 ? card.watermarkPos : 3;
    }

    private static CardDecoration watermarkDecoration(CardData card, Decorations decorations) {
        // The frame counts only when it names a watermark; otherwise the filter is returned, and
        // it may name none.
        CardDecoration frame = card.frame != 0 ? decorations.getFrames().get(card.frame) : null;
        if (frame != null && frame.watermarkId > 0) {
            return frame;
        }
        return card.filter != 0 ? decorations.getFilters().get(card.filter) : null;
    }
}
