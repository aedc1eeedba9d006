/*
 * Hosts three switchable tabs (feed list, tag explorer and a photo grid of top items) under a
 * radio-button mode selector, placing exactly one child segment's view into the content holder at
 * a time. Selecting a button, calling showTab, or restoring saved state all end in updateTab,
 * which discards the previous child segment and builds a fresh one. Every child gets the same
 * scroll listener, so scrolling the visible list drives the HideShowPanelController that slides
 * the mode selector. currentTab may change before the view exists; onViewCreated then applies it
 * to both the selector and the content.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.RadioButtonController;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.PhotoGridSegment;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.gallery.HideShowPanelController;
import mobi.fenririx.mobile.ui.tags.ExploreTagsSegment;
import mobi.fenririx.valentine.R;

public class FeedTabsSegment extends UiSegment {
    /**
     * These values are also the keys of the button map built in onViewCreated, so ids coming back
     * from the RadioButtonController are compared directly against them.
     */
    public static final int TAB_FEED = 0;
    public static final int TAB_TAGS = 1;
    public static final int TAB_TOP = 2;
	
    private RadioButtonController viewModeController;
    private ViewGroup contentHolder;
    private HideShowPanelController hideShowTopPanelController;
    private UiSegment tabSegment;
    
    private View.OnClickListener onLogInBannerClickListener;

    
    public void setOnLogInBannerClickListener(View.OnClickListener onClickListener) {
    	this.onLogInBannerClickListener = onClickListener;
    }
    
    /**
     * Shared by every tab segment; the null check covers scroll callbacks arriving before
     * onViewCreated has created the panel controller.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (hideShowTopPanelController != null)
                hideShowTopPanelController.interpretListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tab is saved only while a view exists; otherwise the key is absent and restore
        // leaves currentTab as it is.
        if (getView()!=null){
            outState.putInt(EXTRA_SHOW_SUBPAGE, currentTab);
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // showTab ignores a tab equal to the current one, and before the view exists it only
        // records the value for onViewCreated to apply.
        if (savedInstanceState!=null){
            if (savedInstanceState.containsKey(EXTRA_SHOW_SUBPAGE))
                showTab(savedInstanceState.getInt(EXTRA_SHOW_SUBPAGE));

            super.onRestoreInstanceState(savedInstanceState);
        }
    }
    
    /**
     * Defaults to the top-items grid, so a segment that is never told otherwise opens on TAB_TOP.
     */
    private int currentTab = TAB_TOP;
    public void showTab(int modeType){
    	// Returning early avoids tearing down and rebuilding an identical child segment.
    	if (currentTab==modeType)
    		return;
        // currentTab is set before setSelection so that, if the controller reports the selection
        // back, onViewModeChangedListener sees no change and does not rebuild the tab a second
        // time.
        currentTab = modeType;
        
        if (getView()!=null){
            updateTab();
            viewModeController.setSelection(modeType);
        }        
    }
    
    private final RadioButtonController.OnItemSelectedListener onViewModeChangedListener = new RadioButtonController.OnItemSelectedListener() {
        public void onItemSelected(int checkedItemId, View button) {
            // Reselecting the active button is ignored; only a real change rebuilds the content.
            if (currentTab != checkedItemId) {
                currentTab = checkedItemId;
                updateTab();
            }
        }
        
        public void onItemSecondClick(int checkedItemId, View button) {
            
        }
    };

    /**
     * Opens the details screen for a tapped grid card, also passing every card currently in the
     * grid after FeedDetailsActivity.limitItems has processed it with the tapped card. The casts
     * require each grid item's data to be a BCCard, which holds because the grid is fed by
     * TopDataSource.
     */
    private PhotoGridSegment.OnItemClickListener onTopItemClickListener = new PhotoGridSegment.OnItemClickListener(){
		public void onItemClick(Object data, PhotoGridSegment segment) {
			BCCard feedItem = (BCCard)data;
			Intent feedIntent = new Intent(getActivity(), FeedDetailsActivity.class);
			feedIntent.putExtra("feed_item", (Parcelable) feedItem);
			List<ListItem> listItems = segment.getListItems();
			ArrayList<BCCard> items = new ArrayList<BCCard>();
			for (ListItem listItem :listItems){
				BCCard item = (BCCard)listItem.getData();
				items.add(item);
			}
			feedIntent.putExtra("feed_items", FeedDetailsActivity.limitItems(items, feedItem));
			Activities.startActivity(getActivity(), feedIntent);
		}
    };
    
    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.feed_tabs_segment, null);
    }
    
    @Override
    protected void onViewCreated(Context context, View view) {
        // Maps tab id to button view id, e.g. TAB_TOP (2) to favorite_tags_mode.
        final SparseIntArray buttonsMap = new SparseIntArray();
        buttonsMap.put(TAB_FEED, R.id.feed_mode);
        buttonsMap.put(TAB_TAGS, R.id.tags_mode);
        buttonsMap.put(TAB_TOP, R.id.favorite_tags_mode);
        viewModeController = new RadioButtonController(view, R.id.mode_selector, buttonsMap);
        viewModeController.setOnItemSelectedListener(onViewModeChangedListener);
        // Applies a tab chosen by showTab or restore before the view existed.
        viewModeController.setSelection(currentTab);
        
        contentHolder = (ViewGroup)view.findViewById(R.id.content);
        // The mode selector is also the panel that the shared scroll listener hides and shows.
        hideShowTopPanelController = new HideShowPanelController(view, R.id.mode_selector, HideShowPanelController.Direction.UP);
        // Must follow the contentHolder lookup, because updateTab adds the child view to it.
        updateTab();
    }
    

	/**
	 * Builds a fresh segment and view on every call. The previous tab's segment and view are removed
	 * before the new ones are added.
	 */
	private void updateTab(){
        // Each case follows the same order: configure the new segment, remove the previous one
        // (null on the first call), register the new one, create its view, then replace the
        // holder's children so only one tab view is ever shown.
        switch (currentTab) {
            case TAB_FEED:
            	FeedSegment feedSegment = new FeedSegment();
                feedSegment.setOnListScrollListener(onScrollListener);
                feedSegment.setOnLogInBannerClickListener(onLogInBannerClickListener);
                removeSegment(tabSegment);
                tabSegment = feedSegment;
                addSegment(feedSegment);
                View feedView = feedSegment.createView(getActivity(), getActivity().getLayoutInflater());
                contentHolder.removeAllViews();
            	contentHolder.addView(feedView);
                break;
            case TAB_TAGS:{
            	ExploreTagsSegment tagsFeedSegment = new ExploreTagsSegment();
                tagsFeedSegment.setOnListScrollListener(onScrollListener);
                // Same 45-unit top inset that the TAB_TOP case applies to its list by hand.
                tagsFeedSegment.setContentTopPadding(45.0f);
                removeSegment(tabSegment);
                tabSegment = tagsFeedSegment;
                addSegment(tagsFeedSegment);
                View tagsFeedView = tagsFeedSegment.createView(getActivity(), getActivity().getLayoutInflater());
                contentHolder.removeAllViews();
            	contentHolder.addView(tagsFeedView);
                break;
            }
            case TAB_TOP:{
                TopDataSource contentSource = new TopDataSource();
                PhotoGridSegment topSegment = new PhotoGridSegment(contentSource);
                topSegment.setOnListScrollListener(onScrollListener);
                topSegment.setOnItemClickListener(onTopItemClickListener);
                removeSegment(tabSegment);
                tabSegment = topSegment;
                addSegment(topSegment);
                View topView = topSegment.createView(getActivity(), getActivity().getLayoutInflater());

                ListView list = (ListView)topView.findViewById(R.id.list);
                // Ui.toPixels converts the 45 offset for this screen; with clipToPadding off, rows
                // scroll up into the padded strip instead of being cut at it.
                list.setPadding(list.getPaddingLeft(), Ui.toPixels(getActivity(), 45.0f), list.getPaddingRight(),
                        list.getPaddingBottom());
                list.setClipToPadding(false);
                
                contentHolder.removeAllViews();
            	contentHolder.addView(topView);
                break;
            }
            default:
                // An unknown tab id fails the debug assertion and leaves the previous content in
                // place, although currentTab already holds the new value.
                AssertDebug.fail();
        }
    }

}
