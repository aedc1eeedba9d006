/*
 * Binds one feed card to list-row views: the main photo, the poster's name and round avatar, the
 * like state and count, and the tag icons. The constructor registers a listener on the shared
 * PictureLoader and prepares the load tasks. onViewUpdate draws whatever the loader already holds
 * and requests what is missing; when a picture arrives, the listener redraws every attached view
 * through updateViews. A like tap changes the card in place, redraws all views, and then hands the
 * change to UpdateCardManager. Detaching the last view cancels this card's pending picture
 * requests.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.valentine.R;

class FeedItemAdapter extends ListItemAdapter {
    /**
     * The card is shared state: doLikeClick mutates its userLike and likesCount, and every view
     * reads from it.
     */
    private final BCCard feedItem;
    
    private final PictureLoader pictureLoader;
    private final UserPhotosListAdapter.OnItemClickListener onItemClickListener;
    private final String photoFilePath;
    private final LoadFeedPictureTask loadPictureCallable;
    /**
     * Left null when the card has no actor or no actor picture; onViewUpdate only uses it under
     * that same condition.
     */
    private LoadFeedPictureTask loadAvatarCallable;
    private final TagUiUtils tagUiUtils;

	/**
	 * The loader reports every picture it finishes, so the URL is matched against this card's
	 * photo and avatar before redrawing.
	 */
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String pictureUrl, Bitmap picture) {
        	if (pictureUrl.equals(feedItem.photo)){
                updateViews();
        	} else if (feedItem.actor != null && pictureUrl.equals( feedItem.actor.pic)){
                updateViews();
        	}
        }
    };
	/**
	 * A row click passes the card together with the local file the photo is cached to or loaded
	 * from.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	onItemClickListener.onItemClick(feedItem, photoFilePath);
        }
    };
    public FeedItemAdapter(PictureLoader pictureLoader, BCCard item,
    		UserPhotosListAdapter.OnItemClickListener onItemClickListener, 
    		int size, TagUiUtils tagUiUtils) {
        this.feedItem = item;
        
        this.pictureLoader = pictureLoader;

        this.onItemClickListener = onItemClickListener;
        this.tagUiUtils = tagUiUtils;
        this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
        
        // photo
        if (feedItem.photo.startsWith("http")) {
            // A remote photo is cached under a name taken from the URL's hashCode, which may be
            // negative: a hash of -42 gives img-42.jpg.
            String pictureURLHash = "img"+feedItem.photo.hashCode();
            this.photoFilePath = FileDir.cache()+ "/facebook/pictures/feed/" + pictureURLHash + ".jpg";
            this.loadPictureCallable = new LoadFeedPictureTask(feedItem.photo, photoFilePath, size, size, LoadFeedPictureTask.OPTIMIZE_FOR_CENTER_INSIDE);
        } else {
            // Anything not starting with http is taken as a local file path and loaded in place,
            // without a cache copy.
            this.photoFilePath = feedItem.photo;
            loadPictureCallable = new LoadFeedPictureTask(feedItem.photo, photoFilePath, size, size, LoadFeedPictureTask.OPTIMIZE_FOR_CENTER_INSIDE);
        }
        
        // avatar
        if ((feedItem.actor != null) && (feedItem.actor.pic != null)){
	        String avatarURLHash = "img"+feedItem.actor.pic.hashCode();
	        String avatarFilePath = FileDir.cache()+ "/facebook/pictures/feed/" + avatarURLHash + ".jpg";
	        // Avatars load at a fixed 100x100, independent of the row size and without the
	        // center-inside option used for the photo.
	        this.loadAvatarCallable = new LoadFeedPictureTask(feedItem.actor.pic, avatarFilePath, 100, 100);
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
    	// Relies on onViewAttached having already stored the ViewHolder under R.id.viewHolder.
    	FeedItemAdapter.ViewHolder viewHolder = (FeedItemAdapter.ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        
        viewHolder.title.setText(getTitle());
        
        // photo
        Bitmap picture = pictureLoader.getPicture(feedItem.photo);
        // Only a missing bitmap triggers a request; the loaded callback later re-enters this
        // method through updateViews.
        if (feedItem.photo!=null && picture==null){
            pictureLoader.requestPhoto( feedItem.photo, loadPictureCallable);
        }
        viewHolder.photo.setImageBitmap(picture);
        
        // photo progress
        viewHolder.progress.setVisibility(
                (feedItem.photo!=null && (feedItem.photo==null || picture==null)) ? 
                        View.VISIBLE : View.INVISIBLE);
        // A placeholder background color shows while the bitmap is absent, and resource 0 removes
        // it once the picture is drawn.
        if (picture == null) {
            viewHolder.photo.setBackgroundResource(R.color.loadingPicture_backgroundColor);
        } else {
        	viewHolder.photo.setBackgroundResource(0);
        }

        // avatar
        Bitmap avatarPicture = feedItem.actor != null ? pictureLoader.getPicture(feedItem.actor.pic) : null;
        if (feedItem.actor != null && feedItem.actor.pic!=null && avatarPicture==null){
            pictureLoader.requestPhoto(feedItem.actor.pic, loadAvatarCallable);
        }
        // The avatar is wrapped in a CircleDrawable so it draws round. It is cleared to null
        // otherwise, so a view never keeps an avatar from an earlier update.
        if (avatarPicture != null){
        	Drawable avatarDrawable = new CircleDrawable(avatarPicture);
        	viewHolder.avatar.setImageDrawable(avatarDrawable);
        } else {
        	viewHolder.avatar.setImageDrawable(null);
        }
        
        updateLike(view);
        // tags
        viewHolder.tagsGroup.removeAllViews();
        // The tag group was emptied just before this, so repeated updates of the same view don't
        // stack icons.
        Context context = App.context();
        
        if (feedItem.tags != null){
            for (String tagString : feedItem.tags) {
            	ImageView tagView = new ImageView(context);
                int resId = tagUiUtils.getSmallIcon(tagString);
                // A resource id of 0 means the tag has no small icon, so the tag is left out
                // rather than added as an empty view.
                if (resId != 0){
                	tagView.setImageResource(resId);
                	viewHolder.tagsGroup.addView(tagView);
                }
            }
        }
    }

    @Override
    protected void onViewAttached(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        // The holder is created once per view and cached on it, so later updates skip the
        // findViewById lookups.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }
        
        // Listeners are set on each attach so the view's clicks reach this card's handlers.
        view.setOnClickListener(onClickListener);
        viewHolder.userLikeIcon.setOnClickListener(onLikeClick);
        viewHolder.likesCount.setOnClickListener(onLikeClick);
    }
    
    @Override
    protected void onLastViewDeattached() {
        // Requests are cancelled by URL; the avatar request is only cancelled when there is an
        // actor.
        pictureLoader.cancelRequest(feedItem.photo);
        if (feedItem.actor != null) {
            pictureLoader.cancelRequest(feedItem.actor.pic);
        }
    }

    /**
     * Holds the row's child views, looked up once by id.
     */
    private static class ViewHolder {
        public final View progress;
        public final ImageView photo;
        public final TextView title;
        public final ImageView avatar;
        public final TextView likesCount;
        public final ImageView userLikeIcon;
        public final LinearLayout tagsGroup;

        public ViewHolder(View view) {
            progress = view.findViewById(R.id.progress);
            photo = (ImageView) view.findViewById(R.id.itemPhoto);
            title = (TextView) view.findViewById(R.id.user_name);
            avatar = (ImageView) view.findViewById(R.id.user_avatar);
            likesCount = (TextView) view.findViewById(R.id.likesCounterNumber);
            userLikeIcon = (ImageView) view.findViewById(R.id.likeIcon);
            tagsGroup = (LinearLayout) view.findViewById(R.id.tagsGroup);
        }
    }
    
	private void updateLike(View view) {
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
	    Resources resources = App.context().getResources();

	    // The icon and the count color both follow the card's userLike flag.
	    if (feedItem.userLike){
			viewHolder.userLikeIcon.setImageDrawable(App.context().getResources().getDrawable(R.drawable.like_on));
			viewHolder.likesCount.setTextColor(resources.getColor(R.color.like_on));
	    } else {
			viewHolder.userLikeIcon.setImageDrawable(App.context().getResources().getDrawable(R.drawable.like_off));
			viewHolder.likesCount.setTextColor(resources.getColor(R.color.like_off));
	    }
		// A zero count shows no text instead of "0"; 3 likes shows "3".
		if (feedItem.likesCount > 0){
			viewHolder.likesCount.setText(getLikesCount());
		} else {
			viewHolder.likesCount.setText(null);
		}
	}
	
	private void doLikeClick() {
        // The copy is taken before the flags change, so UpdateCardManager receives the card's
        // state from before this tap.
        BCCard oldCard = feedItem.copy();
        
		boolean newLike;
		if (!feedItem.userLike){ // add like
			newLike = true;
		} else { // remove like
			newLike = false;
		}
		int oldLikesCount = feedItem.likesCount;
		feedItem.userLike = newLike;
		// Example: a card with 5 likes that the user hasn't liked becomes liked with 6, and a
		// second tap returns it to 5.
		feedItem.likesCount = newLike ? oldLikesCount + 1 : oldLikesCount - 1;
		
		// Every view showing this card is redrawn before the server call, so the change appears at
		// once.
		for (View view : getViews()) {
			updateLike(view);
		}

		// The last argument is the user's stored Facebook timeline preference at the time of the
		// tap.
		UpdateCardManager.setLike(oldCard, newLike,
				FacebookUtils.isSkipTimeLine(App.context()));

	}
	
	private final View.OnClickListener onLikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// The tap is logged as an SN Like event from the Feed screen before anything else,
			// including taps that go through the dialog.
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("Activity", "Feed");

			FlurryAgent.logEvent("SN Like", eventParams);

            // Until the user has a timeline option stored, the like waits for the dialog's click
            // callback; after that it applies straight away.
            if (!FacebookUtils.hasSkipTimeLineOption(v.getContext())){
                FacebookUtils.showAskSkipTimeLineDialog(v.getContext(), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		doLikeClick();
                    }
                });
            } else {
        		doLikeClick();
            }
        }
    };
}
