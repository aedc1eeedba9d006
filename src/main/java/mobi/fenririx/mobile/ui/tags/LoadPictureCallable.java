/*
 * Loads a card thumbnail from a local image file through BitmapLoader, applying the stored
 * rotation and suggested size, for use as a PictureLoader request.
 */
package mobi.fenririx.mobile.ui.tags;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;

class LoadPictureCallable implements Callable<Bitmap> {
  private final int suggestedSize;
  private final String imageFileName;
  private final int rotation;

  public LoadPictureCallable(String imageFileName, int rotation, int suggestedSize) {
    this.imageFileName = imageFileName;
    this.rotation = rotation;
    this.suggestedSize = suggestedSize;
  }

  @Override
  public Bitmap call() throws Exception {
    return BitmapLoader.createCardThumbnail(imageFileName, suggestedSize, true, rotation);
  }
}
