package mobi.fenririx.mobile.ui.camera.util;

import android.content.Context;
import android.view.OrientationEventListener;

/** How the phone is held, to the nearest quarter turn clockwise, while enabled. */
public class OrientationState extends OrientationEventListener {
    private int rotation;

    public OrientationState(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            rotation = ((orientation + 45) / 90 * 90) % 360;
        }
    }

    /** 0, 90, 180 or 270 degrees. */
    public int rotation() {
        return rotation;
    }
}
