package mobi.fenririx.mobile.ui.gallery;

import android.graphics.Bitmap;

/**
 * Taps on a phone photo. imageId is the photo's MediaStore id; picture is its preview when one is
 * loaded, else null.
 */
public interface OnItemClickListener {
    void onItemClick(long imageId, Bitmap picture);

    void onItemLongClick(long imageId);

    void onItemDoubleTap(long imageId, Bitmap picture);
}
