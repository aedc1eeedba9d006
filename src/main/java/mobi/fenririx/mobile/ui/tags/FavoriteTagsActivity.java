/*
 * Hosts a photo grid of favorite-tag cards inside the common top-panel layout. onCreate builds a
 * PhotoGridSegment over a FavoriteTagsDataSource and registers it with addSegment. It then creates
 * the grid's view, fills the content container with it, and sets the title and back button.
 * Tapping a card opens FeedDetailsActivity with that card and the grid's cards as extras, and the
 * back button calls finishWithAnimation.
 */
package mobi.fenririx.mobile.ui.tags;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.PhotoGridSegment;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.valentine.R;

/**
 * Activity that displays all items of favorite tag. Uses PhotoGridSegment. 
 */
public class FavoriteTagsActivity extends BcamDefaultActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.common_top_panel_activity);

        ViewGroup container = (ViewGroup) findViewById(R.id.content);
        FavoriteTagsDataSource dataSource = new FavoriteTagsDataSource();
        PhotoGridSegment photoGridSegment = new PhotoGridSegment(dataSource);
        photoGridSegment.setOnItemClickListener(onFavoriteTagsItemClickListener);
        // Registered with addSegment before its view is built through createView.
        addSegment(photoGridSegment);
        View contentView = photoGridSegment.createView(this, getLayoutInflater());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        container.addView(contentView, layoutParams);
        
        ((TextView)findViewById(R.id.default_title)).setText(R.string.favoriteTagsActivity_title);
        findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
    }
    
    private PhotoGridSegment.OnItemClickListener onFavoriteTagsItemClickListener = new PhotoGridSegment.OnItemClickListener() {
        @Override
        public void onItemClick(Object clickedData, PhotoGridSegment grid) {
            // Grid data are BCCard objects because FavoriteTagsDataSource stores each card as its
            // list item's data; the Parcelable cast requires BCCard to be Parcelable.
            BCCard feedItem = (BCCard) clickedData;
            Intent intent = new Intent(FavoriteTagsActivity.this, FeedDetailsActivity.class);
            intent.putExtra("feed_item", (Parcelable) feedItem);
            List<ListItem> items = grid.getListItems();
            ArrayList<BCCard> feedItems = new ArrayList<BCCard>();
            // Collects every card now in the grid, in grid order, and passes them with the clicked
            // card through FeedDetailsActivity.limitItems as the feed_items extra.
            for (ListItem listItem : items) {
                BCCard feedItemIterated = (BCCard) listItem.getData();
                feedItems.add(feedItemIterated);
            }
            
            intent.putExtra("feed_items", FeedDetailsActivity.limitItems(feedItems, feedItem));
            
            Activities.startActivity(FavoriteTagsActivity.this, intent);
        }
    };
    
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishWithAnimation();
        }
    };
}
