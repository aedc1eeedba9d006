/*
 * Binds one Graph comment to a list row: the author's name, the message and a 100x100 avatar from
 * a shared PictureLoader. The constructor registers a loaded-picture listener and prepares the
 * download task. onViewUpdate shows any cached bitmap and queues the task when there is none. The
 * listener re-binds the row once that URL arrives, and the pending request is cancelled when the
 * last view detaches.
 */
package mobi.fenririx.mobile.ui.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.mobile.model.social.facebook.FacebookComment;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class CommentItemAdapter extends ListItemAdapter {

	public FacebookComment comment;

	private final String avatarURL;

	private LoadFeedPictureTask loadAvatarCallable;
	private final PictureLoader pictureLoader;

	CommentItemAdapter (PictureLoader pictureLoader, FacebookComment comment) {
		this.comment = comment;
		this.pictureLoader = pictureLoader;
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

		avatarURL = "https://graph.facebook.com/"+comment.fromId+"/picture";

		// The cache file name is the URL's hash code prefixed with img, so a hash of -42 gives
		// img-42.jpg; the same author always maps to the same file.
		String avatarURLHash = "img" + avatarURL.hashCode();
		String avatarFilePath = FileDir.cache() + "/facebook/pictures/feed/" + avatarURLHash + ".jpg";
		loadAvatarCallable = new LoadFeedPictureTask(avatarURL, avatarFilePath, 100, 100);
	}

	@Override
	protected void onViewUpdate(View view) {
		TextView name;
		TextView message;

		name = (TextView)view.findViewById(R.id.name);
		message = (TextView)view.findViewById(R.id.message);

		name.setText(comment.fromName);
		message.setText(comment.message);

		Bitmap avatarPicture = pictureLoader.getPicture(avatarURL);
		if (avatarURL != null && avatarPicture == null)
			pictureLoader.requestPhoto(avatarURL, loadAvatarCallable);

		ImageView avatar = (ImageView) view.findViewById(R.id.itemAvatar);
		// Setting null while the picture loads clears any avatar left on a reused view.
		avatar.setImageBitmap(avatarPicture);
	}

	@Override
	protected void onLastViewDeattached() {
		pictureLoader.cancelRequest(avatarURL);
	}

	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String imageUrl, Bitmap bitmap) {
			if (imageUrl.equals(avatarURL))
				updateViews();
		}
	};
}
