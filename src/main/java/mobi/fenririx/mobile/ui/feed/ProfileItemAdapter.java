/*
 * Binds one feed card to a grid cell that shows its thumbnail and a selection checkbox. The
 * constructor registers with the shared PictureLoader and prepares a load task whose target path
 * depends on whether the thumbnail is remote. onViewUpdate shows the cached bitmap or requests it,
 * and the loader callback redraws when the thumbnail or actor picture arrives. Taps go through a
 * proxy: in select mode they toggle selection, and otherwise they pass the card and its local file
 * path to the click listener.
 */
package mobi.fenririx.mobile.ui.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class ProfileItemAdapter extends ListItemAdapter {
    private final BCCard feedItem;
    private final PictureLoader pictureLoader;
    private final TaggedFeedItemsAdapter.OnItemClickListener onItemClickListener;
    private final String photoFilePath;
    private final LoadFeedPictureTask loadPictureCallable;
    
    private boolean selectMode;
    /**
     * The field is public. It is also cleared whenever select mode is turned off.
     */
    public boolean selected;

    public ProfileItemAdapter(PictureLoader pictureLoader, BCCard feedItem, TaggedFeedItemsAdapter.OnItemClickListener onItemClickListener, int pictureSize) {
        // A zero size is caught only by AssertDebug.
        AssertDebug.isTrue(pictureSize != 0);
        
        this.feedItem = feedItem;
        this.pictureLoader = pictureLoader;
        this.onItemClickListener = onItemClickListener;

        // The shared loader notifies every registered item, so each item filters by its own URLs.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
        
        // Remote thumbnails are cached under a name derived from the URL; local ones are used directly
        if (feedItem.getThumbnail().startsWith("http")) {
            // Example: a remote URL whose hashCode is -42 is cached as "img-42.jpg" under the feed
            // folder. Hashes can be negative, and URLs with equal hashes map to the same file.
            String pictureURLHash = "img" + feedItem.getThumbnail().hashCode();
            photoFilePath = FileDir.cache() + "/facebook/pictures/feed/" + pictureURLHash + ".jpg";

            loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, pictureSize, pictureSize);
        } else {
            // A local thumbnail path serves as both the load source and the file handed to the
            // click listener.
            photoFilePath = feedItem.getThumbnail();
            loadPictureCallable = new LoadFeedPictureTask(feedItem.getThumbnail(), photoFilePath, pictureSize, pictureSize);
        }
    }
    
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            selected = false;
        }
        
        // The redraw makes checkbox visibility follow the new mode.
        updateViews();
    }
    
    public void setSelected(boolean selected) {
        // Unlike setSelectMode, this does not redraw, so the checkbox changes only on the next
        // view update.
        this.selected = selected;
    }
    
    public BCCard getItem() {
        return feedItem;
    }
    
    public String getTitle() {
        // Returns null when the card has no actor.
        return feedItem.actor != null ? feedItem.actor.name : null;
    }

    public String getLikesCount() {
        return Integer.toString(feedItem.likesCount);
    }
    
    @Override
    protected void onViewUpdate(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);

        Bitmap bitmap = pictureLoader.getPicture(feedItem.getThumbnail());
        
        if (feedItem.getThumbnail() != null && bitmap == null) {
            // Requests are keyed by the thumbnail URL, which lets onPictureLoaded match the result
            // and lets cancelRequest withdraw it.
            pictureLoader.requestPhoto(feedItem.getThumbnail(), loadPictureCallable);
        }
        viewHolder.photo.setImageBitmap(bitmap);
        if (bitmap == null) {
            // A loading color fills the cell while there is no bitmap, and resource 0 clears it
            // once the picture arrives.
            viewHolder.photo.setBackgroundResource(R.color.loadingPicture_backgroundColor);
        } else {
            viewHolder.photo.setBackgroundResource(0);
        }
        int visibility = selectMode ? View.VISIBLE : View.INVISIBLE;
        viewHolder.checkBox.setVisibility(visibility);
        // The checkbox uses the view's selected state, not a checked state.
        viewHolder.checkBox.setSelected(selected);
    }
    
    @Override
    protected void onViewAttached(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        // The holder is created once per view and cached in a tag, so recycled views skip the
        // findViewById lookups.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view, this);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }
        int visibility = selectMode ? View.VISIBLE : View.INVISIBLE;
        viewHolder.checkBox.setVisibility(visibility);
        viewHolder.checkBox.setSelected(selected);
        // Clicks always go through the proxy, which decides between toggling and opening.
        viewHolder.photo.setOnClickListener(onClickListenerProxy);
    }
    
    @Override
    protected void onLastViewDeattached() {
        // Once no view shows this item, pending requests are cancelled. The actor picture key may
        // be null when there is no actor.
        pictureLoader.cancelRequest(feedItem.getThumbnail());
        pictureLoader.cancelRequest(feedItem.actor != null ? feedItem.actor.pic : null);
    }
    
    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String url, Bitmap bitmap) {
            if (url.equals(feedItem.getThumbnail())) {
                updateViews();
            } else if (feedItem.actor != null && url.equals(feedItem.actor.pic)) {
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
    
    private final View.OnClickListener onClickListenerProxy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectMode) {
                // Selecting toggles the flag and redraws immediately, without calling the item
                // click listener.
                selected = !selected;
                updateViews();
            } else {
                onClickListener.onClick(v);
            }
        }
    };
    
    private static class ViewHolder {
        public final ImageView photo;
        public final View checkBox;
        
        private ProfileItemAdapter adapter;

        public ViewHolder(View view, ProfileItemAdapter adapter) {
            // The photo is the shadow_content child inside the image container.
            this.photo = (ImageView) view.findViewById(R.id.image).findViewById(R.id.shadow_content);
            this.checkBox = view.findViewById(R.id.checkBox);
            this.adapter = adapter;
        }
    }
}
