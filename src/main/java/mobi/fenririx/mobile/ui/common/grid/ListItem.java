package mobi.fenririx.mobile.ui.common.grid;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

/**
 * One cell of a PhotoGridSegment: how to load its picture, the picture's cache key and the data
 * the cell stands for.
 */
public interface ListItem {
    Callable<Bitmap> getLoadPictureCallable();

    String getPictureUid();

    Object getData();
}
