/*
 * Shows the users who liked a card as small square avatar views. Each view is an ImageView sized
 * PICTURE_SIZE_DIPS on both sides with a ViewWrapper tag; updateView hands the like to that
 * wrapper, which draws a cached picture from the shared PictureLoader or requests a download
 * scaled to the same size. The loader's listener then draws the picture once its URL matches the
 * wrapper's current user. setPictureLoader must come before any view is created, because each
 * wrapper registers with the loader in its constructor.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCLike;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.valentine.R;

public class AvatarsListAdapter extends ListAdapter2 {

	private PictureLoader pictureLoader;
	private List<BCLike> likes;

	private final static float PICTURE_SIZE_DIPS = 23.4f;

	public AvatarsListAdapter(Context context) {
		super(context);
	}

	public void setPictureLoader(PictureLoader pictureLoader) {
		this.pictureLoader = pictureLoader;
	}

	/**
	 * The list is kept by reference, so later changes to it show only after another notify.
	 */
	public void setData(ArrayList<BCLike> likes) {
		this.likes = likes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return likes != null ? likes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the liking user, not the like itself.
		return likes.get(position).user;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		ImageView imageView = new ImageView(getContext());
		// LinearLayout params, because AvatarsListViewWrapper casts each view's params to that
		// type.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Ui.toPixels(getContext(), PICTURE_SIZE_DIPS), Ui.toPixels(getContext(), PICTURE_SIZE_DIPS));
		imageView.setLayoutParams(layoutParams );
		ViewWrapper wrapper = new ViewWrapper(imageView);
		// The tag lets updateView find this view's wrapper when the view is reused.
		imageView.setTag(wrapper);
		return imageView;
	}

	@Override
	protected void updateView(int position, View view, ViewGroup parent) {
		ViewWrapper wrapper = (ViewWrapper) view.getTag();
		BCLike row = likes.get(position);
		wrapper.setData(row);
	}

	private class ViewWrapper {

		private final ImageView imageView;
		private BCLike like;

		private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
			@Override
			public void onPictureLoaded(String key, Bitmap bitmap) {
				// Fires for every picture the loader finishes, so the key check keeps a reused
				// view from showing another user's avatar.
				if (like != null && like.user != null && key.equals(like.user.pic)) {
					setImageBitmap(bitmap);
				}
			}
		};

		public ViewWrapper(ImageView imageView) {
			this.imageView = imageView;
			pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		}

		/**
		 * Stores the like first so a later load callback is compared against the current user.
		 */
		public void setData(BCLike like) {
			this.like = like;
			String url = like.user.pic;
			if (url != null) {
				Bitmap photo = pictureLoader.getPicture(url);
				if (photo != null) {
					setImageBitmap(photo);
				} else {
					LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(url, App.getHttpClient());
					int size = Ui.toPixels(getContext(), PICTURE_SIZE_DIPS);
					// Scales the download to the view's own pixel size.
					callable.setScaleParameters(1, size, size, true);
					pictureLoader.requestPhoto(url, callable);
					// Blanks the view while loading so a reused view does not keep the previous
					// user's picture.
					imageView.setImageBitmap(null);
				}
			} else {
				// Users without a picture URL get a fixed drawable instead of a request.
				imageView.setImageResource(R.drawable.ava_dialog_60);
			}
		}

		private void setImageBitmap(Bitmap photo) {
			// Cached and freshly loaded bitmaps both pass through CircleDrawable, so they render
			// alike.
			Drawable d = new CircleDrawable(photo);
			imageView.setImageDrawable(d);
		}
	}

}
