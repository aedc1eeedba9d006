package mobi.fenririx.mobile.model.card;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One card being made: its source picture and every edit on it. The decoration fields hold decoration
 * ids, 0 for none. It travels in intents and in the upload queue as a serialized object; the source Uri
 * is written as its text.
 */
public class CardData implements Serializable {
    private static final long serialVersionUID = 1L;

    // Orientation codes, numbered as EXIF numbers them, in the order of a quarter turn clockwise each:
    // first unmirrored, then mirrored (mirror first, then turn).
    private static final int[] ORIENTATIONS = {1, 8, 3, 6, 2, 7, 4, 5};

    public transient Uri source;
    public long createTime;
    public boolean cameraPhoto;
    public double latitude;
    public double longitude;

    public int origin;
    public int sourceService;
    public String sourceServiceShareId;
    public String tags;

    public int effect;
    public int filter;
    public int frame;
    public int beautifier;
    public int circle;
    public int sharpness;

    public float boundingRadius = 0.3f;
    public float boundingX = 0.5f;
    public float boundingY = 0.5f;

    public int sourceType;
    /** The picture's move and zoom inside the square, as a 3x3 matrix over the unit square; null for none. */
    public float[] matrix;
    public int geometryOperations;

    public boolean withCaption;
    public String caption;

    public int watermark;
    public int watermarkPos;

    private int orientation = 1;

    public int getOrientation() {
        return orientation;
    }

    /**
     * Takes an orientation code (1 to 8) or, for a picture that has no EXIF, a clockwise turn in degrees
     * (90, 180, 270). Anything else is the upright picture.
     */
    public void setOrientation(int orientation) {
        if (orientation == 90 || orientation == 180 || orientation == 270) {
            this.orientation = ORIENTATIONS[orientation / 90];
        } else {
            this.orientation = orientation >= 1 && orientation <= 8 ? orientation : 1;
        }
    }

    /** Clockwise quarter turns of the source (0 to 3). */
    public static int quarterTurns(int orientation) {
        return indexOf(orientation) % 4;
    }

    public static boolean isMirrored(int orientation) {
        return indexOf(orientation) >= 4;
    }

    private static int indexOf(int orientation) {
        for (int i = 0; i < ORIENTATIONS.length; i++) {
            if (ORIENTATIONS[i] == orientation) {
                return i;
            }
        }
        return 0;
    }

    /** A quarter turn clockwise. */
    public void rotate() {
        int index = indexOf(orientation);
        orientation = ORIENTATIONS[(index / 4) * 4 + (index + 1) % 4];
    }

    /** Mirrors the picture as shown, left to right. */
    public void mirror() {
        int index = indexOf(orientation);
        orientation = ORIENTATIONS[(index < 4 ? 4 : 0) + (4 - index % 4) % 4];
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(source == null ? null : source.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String sourceText = (String) in.readObject();
        source = sourceText == null ? null : Uri.parse(sourceText);
    }
}
