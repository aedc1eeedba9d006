package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

/** A glow: a picture laid over the card. */
public class Filter extends CardDecoration {

    public Bitmap getImage(Context context, int width, int height) {
        return loadImage(context, image, width, height);
    }
}
