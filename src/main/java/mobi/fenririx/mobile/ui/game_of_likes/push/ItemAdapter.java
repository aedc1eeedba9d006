/*
 * Binds one BCCard to a list cell showing its picture and like count, loading the picture through
 * a shared PictureLoader. The constructor registers for load events and picks the file the picture
 * is cached in. onViewAttached stores a ViewHolder on the view, and onViewUpdate fills it from the
 * loader's cache, requesting a load when the picture is missing. The load listener calls
 * updateViews when that picture or the actor's picture arrives. When the last view goes away,
 * pending requests for both URLs are cancelled.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.valentine.R;

class ItemAdapter extends ListItemAdapter {

    private final PictureLoader pictureLoader;
	private final BCCard feedItem;
	private final UserPhotosAdapter.OnItemClickListener onItemClickListener;
    /**
     * Local file the picture is cached in. It is also passed to the click listener, so a click
     * hands over the file along with the card.
     */
    private final String photoFilePath;
	private final LoadFeedPictureTask loadPictureCallable;

	public ItemAdapter(PictureLoader pictureLoader, BCCard item, UserPhotosAdapter.OnItemClickListener onItemClickListener, int pictureSize) {

		AssertDebug.isTrue(pictureSize != 0);

		feedItem = item;
		this.pictureLoader = pictureLoader;
		this.onItemClickListener = onItemClickListener;

		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

		// The thumbnail must be non-null here. A value starting with "http" is cached under a name
		// built from its hashCode; for example, a hash of -123 gives img-123.jpg in the feed cache
		// folder. Any other value is taken as a local path and used as both source and target.
		if (feedItem.getThumbnail().startsWith("http")) {
			String pictureURLHash = "img" + feedItem.getThumbnail().hashCode();
			photoFilePath = FileDir.cache() + "/facebook/pictures/feed/" + pictureURLHash + ".jpg";
			loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, pictureSize, pictureSize);
		} else {
			photoFilePath = feedItem.getThumbnail();
			loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, pictureSize, pictureSize);
		}
	}

	public BCCard getItem() {
		return feedItem;
	}
	public String getTitle() {
		return feedItem.actor != null ? feedItem.actor.name : null;
	}
	public String getLikesCount() {
		return Integer.toString(feedItem.likesCount);
	}

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(feedItem, photoFilePath);
            }
        }
    };


    @Override
    protected void onViewUpdate(View view) {
    	// The holder is created in onViewAttached, so this expects the view to have been attached
    	// first.
    	final ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);

        Bitmap picture = pictureLoader.getPicture(feedItem.getThumbnail());
        if (feedItem.getThumbnail() != null && picture == null) {
            pictureLoader.requestPhoto(feedItem.getThumbnail(), loadPictureCallable);
        }

        {
	        holder.photo.setImageBitmap(picture);
	        if (picture == null) {
	        	// A plain loading colour stands in while the bitmap is null and is removed once a
	        	// picture is set.
	        	holder.photo.setBackgroundResource(R.color.loadingPicture_backgroundColor);
	        }
	        else {
	        	holder.photo.setBackgroundDrawable(null);
	        }
        }
        
        if (feedItem.likesCount > 0) {
        	holder.likesCount.setVisibility(View.VISIBLE);
        	String likesCountString = Integer.toString(feedItem.likesCount);
        	holder.likesCount.setText(likesCountString);
        } else {
        	// INVISIBLE rather than GONE keeps the cell layout the same whether or not there are
        	// likes.
        	holder.likesCount.setVisibility(View.INVISIBLE);
        }

    }
    
    @Override
    protected void onViewAttached(View view) {
    	ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
    	if (holder == null) {
    		holder = new ViewHolder(view);
        	ViewTags.setTag(view, R.id.viewHolder, holder);
    	}

        holder.photo.setOnClickListener(onClickListener);
        holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onLastViewDeattached() {
        pictureLoader.cancelRequest(feedItem.getThumbnail());
        pictureLoader.cancelRequest(feedItem.actor != null ? feedItem.actor.pic : null);
    }
    
    private static class ViewHolder {
        public final ImageView photo;
        public final TextView likesCount;

        public ViewHolder(View view) {
            // The image view is the shadow_content child inside the itemPhoto container.
            this.photo = (ImageView) view.findViewById(R.id.itemPhoto).findViewById(R.id.shadow_content);
            this.likesCount = (TextView) view.findViewById(R.id.likes_count);
        }
    }

	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String url, Bitmap bitmap) {
			if (url.equals(feedItem.getThumbnail())) {
				updateViews();
			}
			else if (feedItem.actor != null && url.equals(feedItem.actor.pic)) {
				updateViews();
			}
        }
    };
}
