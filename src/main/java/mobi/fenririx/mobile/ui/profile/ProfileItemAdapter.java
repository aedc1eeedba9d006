/*
 * Binds one card's thumbnail to a grid cell. The constructor registers a listener on the shared
 * PictureLoader and prepares a load task sized to the cell. onViewUpdate draws the cached bitmap
 * or requests it, and the listener redraws all attached views once a matching URL finishes.
 * Tapping the picture hands the card and its local file path to the grid's click listener.
 * Detaching the last view cancels the card's pending requests.
 */
package mobi.fenririx.mobile.ui.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.valentine.R;

class ProfileItemAdapter extends ListItemAdapter {
    private final BCCard feedItem;
    
    private final PictureLoader pictureLoader;
    private final UserPhotosGridAdapter.OnItemClickListener onItemClickListener;
    private final String photoFilePath;
    private final LoadFeedPictureTask loadPictureCallable;

	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String pictureUrl, Bitmap picture) {
        	// Redraws when the finished URL is this card's thumbnail or its actor's picture.
        	if (pictureUrl.equals(feedItem.getThumbnail())){
                updateViews();
        	} else if (feedItem.actor != null && pictureUrl.equals( feedItem.actor.pic)){
                updateViews();
        	}
        }
    };
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	onItemClickListener.onItemClick(feedItem, photoFilePath);
        }
    };
    public ProfileItemAdapter(PictureLoader pictureLoader, BCCard item,
    		UserPhotosGridAdapter.OnItemClickListener onItemClickListener, 
    		int size) {
    	
    	// The size sets both the decode dimensions and the cache file name, so it is expected to
    	// be nonzero.
    	AssertDebug.isTrue( size!=0 );
    	
        this.feedItem = item;
        
        this.pictureLoader = pictureLoader;

        this.onItemClickListener = onItemClickListener;
        this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
        
        if (feedItem.getThumbnail().startsWith("http")) {
        	// The size is part of the file name, so each cell size gets its own cached file: a
        	// hash of 123 at size 96 gives img12396x96.jpg.
        	String pictureURLHash = "img"+feedItem.getThumbnail().hashCode()+size+"x"+size;
            this.photoFilePath = FileDir.cache()+ "/facebook/pictures/feed/" + pictureURLHash + ".jpg";
            this.loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, size, size);
        } else {
            // A thumbnail not starting with http is used directly as a local path.
            this.photoFilePath = feedItem.getThumbnail();
            loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, size, size);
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

    @Override
    protected void onViewUpdate(View view) {
    	ProfileItemAdapter.ViewHolder viewHolder = (ProfileItemAdapter.ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        
        Bitmap picture = pictureLoader.getPicture(feedItem.getThumbnail());
        // Only a missing bitmap starts a request; the load listener later re-enters this method
        // through updateViews.
        if (feedItem.getThumbnail()!=null && picture==null){
            pictureLoader.requestPhoto( feedItem.getThumbnail(), loadPictureCallable);
        }
        viewHolder.photo.setImageBitmap(picture);
        
        // A loading color fills the cell until the bitmap exists, and resource 0 clears it.
        if (picture == null) {
            viewHolder.photo.setBackgroundResource(R.color.loadingPicture_backgroundColor);
        } else {
        	viewHolder.photo.setBackgroundResource(0);
        }

    }

    @Override
    protected void onViewAttached(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }
        // Only the picture view is clickable here, not the whole cell.
        viewHolder.photo.setOnClickListener(onClickListener);
    }
    
    @Override
    protected void onLastViewDeattached() {
        pictureLoader.cancelRequest(feedItem.getThumbnail());
        // Passes null when the card has no actor.
        pictureLoader.cancelRequest(feedItem.actor != null ? feedItem.actor.pic : null);
    }

    private static class ViewHolder {
        public final ImageView photo;

        public ViewHolder(View view) {
        	// The image sits inside a shadow_content view nested in the itemPhoto container.
        	photo = (ImageView) view.findViewById(R.id.itemPhoto).findViewById(R.id.shadow_content);
        }
    }
}
