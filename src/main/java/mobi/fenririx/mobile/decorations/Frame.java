package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A frame laid over the card. A compound frame has a top and a bottom part, kept apart so that the
 * caption fits between them. Its params give the caption's colour.
 */
public class Frame extends CardDecoration {

    public Frame() {
    }

    Frame(int id, String textColor) {
        this.id = id;
        this.type = TYPE_FRAME;
        this.params = textColor;
    }

    public Bitmap getImage(Context context, int width, int height) {
        return loadImage(context, image, width, height);
    }

    public Bitmap getBottomImage(Context context, int width, int height) {
        return loadImage(context, bottomImage, width, height);
    }

    public boolean isCompound() {
        return bottomImage != null;
    }

    public int getTextColor() {
        try {
            return Color.parseColor(params);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }
}
