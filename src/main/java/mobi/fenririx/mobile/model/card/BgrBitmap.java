package mobi.fenririx.mobile.model.card;

import android.graphics.Bitmap;

/**
 * A picture as plain bytes, three to a pixel in blue, green, red order, row after row: the frame that
 * the effects work on, on the CPU or as a texture.
 */
public class BgrBitmap {
    public final int width;
    public final int height;
    public final byte[] data;

    public BgrBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * 3];
    }

    public static BgrBitmap fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BgrBitmap result = new BgrBitmap(width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            result.data[i * 3] = (byte) pixel;
            result.data[i * 3 + 1] = (byte) (pixel >> 8);
            result.data[i * 3 + 2] = (byte) (pixel >> 16);
        }
        return result;
    }

    public Bitmap toBitmap() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | ((data[i * 3 + 2] & 0xFF) << 16) | ((data[i * 3 + 1] & 0xFF) << 8) | (data[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
