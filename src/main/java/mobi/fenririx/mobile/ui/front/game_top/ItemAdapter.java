/*
 * Binds one list row to a GameTopListItem: the new thumbnail goes in one image view and the
 * earlier one in another, missing bitmaps are fetched through the shared PictureLoader, and
 * pull-in and push-out animations play when the item asks for a transition. Each instance
 * registers a listener with the loader when it is built and fills a view whenever a loaded
 * bitmap's key matches a thumbnail URL of the item now bound. A click on the new image goes to the
 * given listener with this ItemAdapter, from which the caller reads the stored position.
 */
package mobi.fenririx.mobile.ui.front.game_top;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.valentine.R;

final class ItemAdapter {
    public final View view;
    public final ImageView imageViewNew;
    public final ImageView imageViewOld;

    private GameTopListItem item;
    private int position;
    private final PictureLoader pictureLoader;

    /**
     * A bitmap may arrive after the row has been rebound, so the key is compared with the current
     * item's thumbnails and only a matching view is filled.
     */
    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String key, Bitmap bitmap) {
            if (item.getGameItemNew() != null && key.equals(item.getGameItemNew().feedItem.getThumbnail())) {
                imageViewNew.setImageBitmap(bitmap);
            }
            if (item.gameItemOld != null && key.equals(item.gameItemOld.feedItem.getThumbnail())) {
                imageViewOld.setImageBitmap(bitmap);
            }
        }
    };

    public interface OnViewClickListener {
        public void onClick(ItemAdapter itemAdapter);
    }

    public ItemAdapter(View view, PictureLoader pictureLoader, final OnViewClickListener onViewClickListener) {
        this.view = view;
        this.pictureLoader = pictureLoader;
        // Every instance adds its own listener to the shared loader, so each load is offered to
        // every row adapter built so far.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
        imageViewNew = (ImageView) view.findViewById(R.id.image_new);
        imageViewOld = (ImageView) view.findViewById(R.id.image_old);

        this.imageViewNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClickListener.onClick(ItemAdapter.this);
            }
        });
    }

    public void setItem(GameTopListItem item) {
        // GameTopListItem does not override equals, so this is an identity check: rebinding the
        // same row object skips the picture lookup, but visibility and animation are still applied
        // below.
        if (!item.equals(this.item)) {
            this.item = item;

            Bitmap bitmap = pictureLoader.getPicture(item.getGameItemNew().feedItem.getThumbnail());
            if (bitmap!=null) {
                this.imageViewNew.setImageBitmap(bitmap);
            }
            else {
                // The image and any running animation are cleared while the picture loads;
                // onPictureLoadedListener fills the view when it arrives.
                imageViewNew.setImageBitmap(null);
                imageViewNew.clearAnimation();
                this.pictureLoader.requestPhoto(item.getGameItemNew().feedItem.getThumbnail(), item.loadPictureNewCallable);
            }

            if (item.gameItemOld!=null) {
                Bitmap bitmapOld = pictureLoader.getPicture(item.gameItemOld.feedItem.getThumbnail());

                if (bitmapOld!=null) {
                    this.imageViewOld.setImageBitmap(bitmapOld);
                }
                else {
                    imageViewOld.setImageBitmap(null);
                    imageViewOld.clearAnimation();
                    this.pictureLoader.requestPhoto(item.gameItemOld.feedItem.getThumbnail(), item.loadPictureOldCallable);
                }
            }
        }

        // Picks which of the two images shows when no transition is pending.
        if (item.showNewItem) {
            imageViewNew.setVisibility(View.VISIBLE);
            imageViewOld.setVisibility(View.INVISIBLE);
        }
        else {
            imageViewNew.setVisibility(View.INVISIBLE);
            imageViewOld.setVisibility(View.VISIBLE);
        }

        // Both animations share the row's start time, so row 2 moves 400 ms after row 0; the flags
        // are then flipped so a later rebind, such as after scrolling, shows the new image without
        // replaying.
        if (item.showTransitionAnimation) {
            Animation presentPullInAnimation = AnimationUtils.loadAnimation(App.context(), R.anim.game_top_pull_in);
            presentPullInAnimation.setStartTime(item.animationStartTime);
            imageViewNew.setVisibility(View.VISIBLE);
            imageViewNew.setAnimation(presentPullInAnimation);

            Animation presentPushOutAnimation = AnimationUtils.loadAnimation(App.context(), R.anim.game_top_push_out);
            presentPushOutAnimation.setStartTime(item.animationStartTime);
            imageViewOld.setAnimation(presentPushOutAnimation);
            imageViewOld.setVisibility(View.INVISIBLE);

            item.showNewItem = true;
            item.showTransitionAnimation = false;
        }

    }

    public int getPosition() {
        return position;
    }

    /**
     * Set by the list adapter on every bind and read back by the click proxy.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
