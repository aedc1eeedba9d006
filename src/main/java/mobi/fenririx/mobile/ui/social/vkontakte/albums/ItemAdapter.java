/*
 * Binds one VK album to a list row: its title, a cover image taken from the shared PictureLoader,
 * and a spinner while the cover is pending. On a cache miss onViewUpdate asks the loader to fetch
 * the cover. When the loader posts a PictureLoaded message for this album's cover id, the handler
 * calls updateViews so the row is rebound from the cache. Row clicks pass the album to the
 * listener given at construction.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.albums;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.vkontakte.VkontakteAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class ItemAdapter extends ListItemAdapter {
	private final VkontakteAlbum album;
	private final PictureLoader pictureLoader;
	private final ListAdapter.OnItemClickListener onItemClickListener;
	
	public ItemAdapter(PictureLoader pictureLoader, VkontakteAlbum album, ListAdapter.OnItemClickListener onItemClickListener) {
		this.album = album;
		this.pictureLoader = pictureLoader;
		this.onItemClickListener = onItemClickListener;
	}
	
	public VkontakteAlbum getAlbum() {
		return album;
	}
	
	public String getTitle() {
		return album.name;
	}
	
	/**
	 * The photo count is rendered as a decimal string, e.g. 12 becomes "12".
	 */
	public String getCount() {
		return Integer.toString(album.count);
	}

	@Override
	protected void onViewAttached(View v) {
		// Each attached row view gets the same listener, which reports this adapter's album.
		v.setOnClickListener(onClickListener);
	}
	
	@Override
	protected void onViewUpdate(View v) {
		// The holder is cached on the view under R.id.viewHolder, so the child lookups run once
		// per view rather than on every rebind.
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(v, R.id.viewHolder);
		if (viewHolder == null) {
			viewHolder = new ViewHolder(v);
			ViewTags.setTag(v, R.id.viewHolder, viewHolder);
		}
		
		viewHolder.title.setText(getTitle());
		
		// The cached drawable decides both the image shown and whether a fetch is requested.
		// requestPhoto skips an id already in flight, so repeated rebinds start no duplicate
		// downloads.
		Drawable coverPhoto = pictureLoader.getPicture(album.coverPhotoId);
		if (album.coverPhotoId != null && coverPhoto == null) {
			pictureLoader.requestPhoto(album.coverPhotoId, album.coverPhotoUrl);
		}		
		viewHolder.coverPhoto.setImageDrawable(coverPhoto);
		// The condition reduces to coverPhotoId != null && coverPhoto == null. An album without a
		// cover shows no spinner and a null image.
		viewHolder.progress.setVisibility(album.coverPhotoId != null && (album.coverPhotoId == null || coverPhoto == null) ? View.VISIBLE : View.GONE);
	}
	
	private final Handler<PictureLoader.PictureLoaded> pictureLoadedHandler = new Handler<PictureLoader.PictureLoaded>(PictureLoader.PictureLoaded.class) {
		@Override
		protected void handle(PictureLoader.PictureLoaded message) {
			// Loads for other albums' covers are ignored; only a matching id refreshes this row.
			if (message.pictureId.equals(album.coverPhotoId)) {
				updateViews();
			}
		}
    };

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onItemClickListener.onItemClick(album);
		}
	};

	private static class ViewHolder {
		public final ImageView coverPhoto;
		public final TextView title;
		public final View progress;

		public ViewHolder(View view) {
			coverPhoto = (ImageView) view.findViewById(R.id.coverPhoto);
			title = (TextView) view.findViewById(R.id.title);
			progress = view.findViewById(R.id.progress);
		}
	}
}
