/*
 * Binds one grid cell to an image URL, showing a placeholder until the picture is ready and
 * passing clicks on the image to its listener. setImage cancels the cell's previous request, then
 * either shows a cached bitmap at once or queues the supplied callable on the shared
 * PictureLoader. The loader's callback fades the image in only if the URL still matches the cell's
 * current one, so late results for a recycled cell are dropped.
 */
package mobi.fenririx.mobile.ui.tags;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.valentine.R;

final class ItemAdapter {
  private final PictureLoader pictureLoader;

  public final View view;
  public final ImageView imageView;
  private final View placeholderView;
  public final View checkBox;
  private final Animation fadeInAnimation;
  private final Animation fadeOutAnimation;
  /**
   * Adapter position set by the owner, for reading back when the cell is clicked.
   */
  private int position;
  private String imageUrl;

  public ItemAdapter(View view, PictureLoader pictureLoader, final OnViewClickListener onViewClickListener) {
    this.view = view;
    this.pictureLoader = pictureLoader;
    pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    
    imageView = (ImageView)view.findViewById(R.id.image).findViewById(R.id.shadow_content);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onViewClickListener.onClick(ItemAdapter.this);
      }
    });
    checkBox = view.findViewById(R.id.checkBox);
    placeholderView = view.findViewById(R.id.image_placeholder);
    
    fadeInAnimation = new AlphaAnimation(0, 1);
    fadeInAnimation.setDuration(160);
    
    fadeOutAnimation = new AlphaAnimation(1, 0);
    // Hides the placeholder only after its fade-out finishes, so it does not vanish before the
    // image has faded in.
    fadeOutAnimation.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        placeholderView.setVisibility(View.GONE);
      }
    });
    fadeOutAnimation.setDuration(160);
  }
  
  private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
    @Override
    public void onPictureLoaded(String imageUrl, Bitmap bitmap) {
      if (imageUrl.equals(ItemAdapter.this.imageUrl)) {
        setImageBitmap(bitmap, true);
      }
    }
  };
  
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setImage(String imageUrl, Callable<Bitmap> loadPictureCallable) {
    // Passing the same URL again does nothing, which keeps a rebind from cancelling its own
    // pending load or restarting the fade; the URL must not be null.
    if (imageUrl.equals(this.imageUrl)) return;
    
    pictureLoader.cancelRequest(this.imageUrl);
    this.imageUrl = imageUrl;
    
    Bitmap bitmap = pictureLoader.getPicture(imageUrl);
    if (bitmap != null) {
      setImageBitmap(bitmap, false);
    } else {
      setImageBitmap(null, false);
    
      pictureLoader.requestPhoto(imageUrl, loadPictureCallable);
    }
  }

  private void setImageBitmap(Bitmap bitmap, boolean doAnimation) {
    // A null bitmap shows the placeholder and stops its fade; a bitmap hides the placeholder, with
    // a fade when animated.
    if (bitmap == null) {
      placeholderView.clearAnimation();
      placeholderView.setVisibility(View.VISIBLE);
    } else {
      if (doAnimation) {
        placeholderView.startAnimation(fadeOutAnimation);
      } else {
        placeholderView.setVisibility(View.GONE);
      }
    }
    imageView.setImageBitmap(bitmap);
    if (doAnimation) {
      imageView.startAnimation(fadeInAnimation);
    } else {
      imageView.clearAnimation();
    }
  }

  public static interface OnViewClickListener {
    public void onClick(ItemAdapter itemAdapter);
  }
}
