/*
 * Binds one Facebook album to a list row: the album name, its cover photo from the shared
 * PictureLoader, and a progress view while the cover is missing. Row clicks are forwarded to the
 * list's click listener. onViewUpdate keeps the row's child views in a ViewHolder stored as a view
 * tag, so each view's lookups happen once. It also asks the loader to fetch a cover that is not
 * yet in its memory cache. A message handler calls updateViews when a PictureLoaded message for
 * this album's cover arrives.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

/**
 * Each ListView item corresponds to a ItemAdapter (each ItemAdapter holds a FacebookAlbum). 
 */
class ItemAdapter extends ListItemAdapter {

    private final ListAdapter.OnItemClickListener onItemClickListener;
    private final PictureLoader pictureLoader;
    private final FacebookAlbum album;

    public ItemAdapter(PictureLoader pictureLoader, FacebookAlbum album, ListAdapter.OnItemClickListener onItemClickListener) {
        this.album = album;
        this.pictureLoader = pictureLoader;
        this.onItemClickListener = onItemClickListener;
    }

    public FacebookAlbum getAlbum() {
        return album;
    }

    public String getTitle() {
        return album.name;
    }

    /**
     * Returned as a string for display, e.g. a count of 12 gives "12".
     */
    public String getCount() {
        return Integer.toString(album.count);
    }

    @Override
    protected void onViewAttached(View view) {
        view.setOnClickListener(onClickListener);
    }

    @Override
    protected void onViewUpdate(View view) {
        // get ViewHolder
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        // Rows are reused, so the holder is built only the first time a view is bound and is found
        // under the tag afterwards.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }

        // set text on TextViews
        viewHolder.title.setText(getTitle());

        // set photo on ImageView
        Drawable picture = pictureLoader.getPicture(album.coverPhotoId);
        // A download is requested only for a real cover id that is not cached. PictureLoader
        // ignores repeat requests while a download for that id is still running.
        if (album.coverPhotoId != null && picture == null) {
            pictureLoader.requestPhoto(album.coverPhotoId);
        }
        // A null picture clears any image left from the album a reused row showed before. The
        // progress view below is visible only when there is a cover id and no cached picture: a
        // pending cover shows progress, and an album without a cover shows none.
        viewHolder.coverPhoto.setImageDrawable(picture);

        // show progress while the cover photo is being loaded
        viewHolder.progress.setVisibility(
                album.coverPhotoId != null && (album.coverPhotoId == null || picture == null)
                    ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClickListener.onItemClick(album);
        }
    };

    private final Handler<PictureLoader.PictureLoaded> pictureLoadedHandler =
            new Handler<PictureLoader.PictureLoaded>(PictureLoader.PictureLoaded.class) {
        @Override
        protected void handle(PictureLoader.PictureLoaded message) {
            // Messages for other albums' covers are ignored, so only the row whose cover arrived
            // is refreshed.
            if (message.pictureId.equals(album.coverPhotoId)) {
                updateViews();
            }
        }
    };

    /** Holds views for each ItemAdapter instance. */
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
