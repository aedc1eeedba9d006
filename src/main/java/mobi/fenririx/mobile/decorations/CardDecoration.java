package mobi.fenririx.mobile.decorations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One decoration of the editor, a row of the decorations table. Its image is the name of a bundled
 * drawable or the path of a downloaded file; its params are an effect's colour matrix (20 numbers,
 * rows red, green, blue, alpha, each four factors and an offset) or a frame's caption colour.
 */
public class CardDecoration {
    public static final int TYPE_EFFECT = 1;
    public static final int TYPE_FILTER = 2;
    public static final int TYPE_FRAME = 3;
    public static final int TYPE_BEAUTIFIER = 4;
    public static final int TYPE_CIRCLE = 5;
    public static final int TYPE_HEART = 6;

    public int id;
    public int type;
    public String name;
    public String image;
    public String bottomImage;
    public String params;
    public String group;
    public boolean logInToUnlock;
    public int watermarkId;
    public int watermarkPos;
    public int sortOrder;

    static CardDecoration create(int type) {
        return type == TYPE_FILTER ? new Filter() : type == TYPE_FRAME ? new Frame() : new CardDecoration();
    }

    static CardDecoration fromCursor(Cursor cursor) {
        CardDecoration decoration = create(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        decoration.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        decoration.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        decoration.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        decoration.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
        decoration.bottomImage = cursor.getString(cursor.getColumnIndexOrThrow("bottom_image"));
        decoration.params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
        decoration.group = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
        decoration.logInToUnlock = cursor.getInt(cursor.getColumnIndexOrThrow("log_in_to_unlock")) != 0;
        decoration.watermarkId = cursor.getInt(cursor.getColumnIndexOrThrow("watermark_id"));
        decoration.watermarkPos = cursor.getInt(cursor.getColumnIndexOrThrow("watermark_position"));
        decoration.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
        return decoration;
    }

    ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("type", type);
        values.put("name", name);
        values.put("image", image);
        values.put("bottom_image", bottomImage);
        values.put("params", params);
        values.put("group_name", group);
        values.put("log_in_to_unlock", logInToUnlock ? 1 : 0);
        values.put("watermark_id", watermarkId);
        values.put("watermark_position", watermarkPos);
        values.put("sort_order", sortOrder);
        return values;
    }

    /** The 20 numbers of the colour matrix, or null when the params hold none. */
    public float[] colorMatrix() {
        if (params == null) {
            return null;
        }
        String[] parts = params.trim().split("\\s+");
        if (parts.length != 20) {
            return null;
        }
        float[] matrix = new float[20];
        try {
            for (int i = 0; i < 20; i++) {
                matrix[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return matrix;
    }

    /** The preview of the selector: the decoration's image. */
    public Bitmap getPreview(Context context, int size) {
        return loadImage(context, image, size, size);
    }

    /** A bundled drawable by name, or a file by its path, scaled to the size; null when missing. */
    static Bitmap loadImage(Context context, String reference, int width, int height) {
        if (reference == null) {
            return null;
        }
        Bitmap bitmap;
        if (reference.startsWith("/")) {
            bitmap = BitmapFactory.decodeFile(reference);
        } else {
            int id = context.getResources().getIdentifier(reference, "drawable", context.getPackageName());
            bitmap = id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
        }
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
