/*
 * Binds one album to a list row. It shows the title and the cover, asks the shared PictureLoader
 * to download a cover that is not cached yet, and forwards clicks on the row to the list's
 * listener. The row's child views are looked up once and kept in a ViewHolder stored as a view
 * tag. pictureLoadedHandler reacts to PictureLoaded messages by calling updateViews, but only for
 * this album's cover id.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class ItemAdapter extends ListItemAdapter {

    private final OdnoklasnikiAlbum album;
    private final PictureLoader pictureLoader;
    private final ListAdapter.OnItemClickListener onItemClickListener;

    public ItemAdapter(PictureLoader albumCoverLoader, OdnoklasnikiAlbum album, ListAdapter.OnItemClickListener onItemClickListener) {
        this.album = album;
        this.pictureLoader = albumCoverLoader;
        this.onItemClickListener = onItemClickListener;
    }

    public OdnoklasnikiAlbum getAlbum() {
        return album;
    }

    public String getTitle() {
        return album.title;
    }

    public String getCount() {
        return Integer.toString(album.count);
    }

    @Override
    protected void onViewAttached(View view) {
        view.setOnClickListener(onClickListener);
    }

    @Override
    protected void onViewUpdate(View view) {
        // The holder is kept in a tag on the row view, so a reused view skips the findViewById
        // lookups.
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }

        viewHolder.title.setText(getTitle());
        // A cache miss for an album that has a cover starts a download. PictureLoader ignores
        // repeat requests for an id that is already loading, so redraws during the download start
        // no extra tasks.
        Drawable picture = pictureLoader.getPicture(album.coverPhotoId);
        if (album.coverPhotoId != null && picture == null) {
            pictureLoader.requestPhoto(album.coverPhotoId, album.coverPhoto128x128);
        }
        // Setting a null drawable clears any image left over from a recycled row.
        viewHolder.coverPhoto.setImageDrawable(picture);
        // The spinner shows only when a cover exists but is not cached yet. Albums with no cover,
        // or with a cached cover, hide it; the condition reduces to coverPhotoId == null ||
        // picture != null.
        viewHolder.progress.setVisibility(
                album.coverPhotoId == null || album.coverPhotoId != null && picture != null
                        ? View.GONE
                        : View.VISIBLE
        );
    }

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

    private final Handler<PictureLoader.PictureLoaded> pictureLoadedHandler = new Handler<PictureLoader.PictureLoaded>(PictureLoader.PictureLoaded.class) {
        @Override
        protected void handle(PictureLoader.PictureLoaded message) {
            // Calling equals on the message id means an album with a null coverPhotoId never
            // matches, and covers of other albums are ignored.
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
}
