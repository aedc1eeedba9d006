/*
 * Binds one photo to a grid cell. It shows the thumbnail once loaded, and the shared placeholder
 * on a loading background until then. Attaching a view starts a GetThumbnailTask when no bitmap is
 * cached and none is running. Its callback stores the bitmap and calls updateViews. When the last
 * view detaches, the strong reference is dropped and any pending task abandoned, leaving only the
 * soft reference.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.vkontakte.VkontaktePhoto;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class ItemAdapter extends ListItemAdapter {
	private final Drawable placeholder;
	private final VkontaktePhoto photo;
	private final int backgroundColor;

	public ItemAdapter(VkontaktePhoto photo, Drawable placeholder) {
		this.photo = photo;
		this.placeholder = placeholder;
		// The loading background color is read once per item, at construction.
		this.backgroundColor = App.context().getResources().getColor(R.color.loadingPicture_backgroundColor);
	}

	public String getPhotoId() { 
		return photo.id; 
	}
	
	public VkontaktePhoto getPhoto() {
		return photo;
	}

	public Bitmap getPhotoBitmap() {
		return cachedPhotoReference != null ? cachedPhotoReference.get() : null;
	}

	@Override
	protected void onViewUpdate(View v) {
		ImageView imageView = (ImageView)v;
		Bitmap photo = getPhotoBitmap();
		if (photo != null) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(photo);
			// Clearing the background keeps the loading color from showing around the real bitmap.
			imageView.setBackgroundDrawable(null);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageDrawable(placeholder);
			imageView.setBackgroundColor(backgroundColor);
		}
	}

	@Override
	protected void onViewAttached(View v) {
		// Copying the soft reference into photoBitmap keeps the bitmap reachable while a view is
		// attached.
		photoBitmap = cachedPhotoReference != null ? cachedPhotoReference.get() : null;
		if (photoBitmap == null && getThumbnailTask == null) {
			getThumbnailTask = new GetThumbnailTask(photo.src, photo.id);
			getThumbnailTask.execute(getThumbnailTaskController);
		}		
	}

	@Override
	protected void onLastViewDeattached() {
		photoBitmap = null;
		if (getThumbnailTask != null) {
			getThumbnailTask.abandon();
			getThumbnailTask = null;
		}
	}

	/**
	 * Lets a finished bitmap outlive detaching until the garbage collector reclaims it.
	 */
	private SoftReference<Bitmap> cachedPhotoReference;
	private GetThumbnailTask getThumbnailTask;
	/**
	 * Strong reference held only between attach and the last detach.
	 */
	private Bitmap photoBitmap;

	private final CallbackAsyncTask.Callback<Bitmap> getThumbnailTaskController = new CallbackAsyncTask.Callback<Bitmap>() {
		@Override
		public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable exception) {
			// Cleared first, so a failed load is retried on the next attach.
			getThumbnailTask = null;
			if (exception == null) {
				// A null result also lands here; getPhotoBitmap then returns null, the placeholder
				// stays, and the next attach starts a new task.
				cachedPhotoReference = new SoftReference<Bitmap>(result);
				photoBitmap = result;
				updateViews();
			} else {
				Log.e(exception);
			}
		}
	};

}
