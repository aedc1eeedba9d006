/*
 * Supplies favorite-tag cards to a photo grid through the DataSource contract. doUpdate starts a
 * fresh load, and loadMore starts one after the last card's id. Both share loadTaskCallback, which
 * takes UPDATE or LOAD_MORE from the finished task's isRequestUpdate, wraps each card in a
 * thumbnail list item and reports through notifyLoadCallback. A single task reference backs
 * isLoading.
 */
package mobi.fenririx.mobile.ui.tags;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.grid.DataSource;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.LoadFromUrlDefaultListItem;

public class FavoriteTagsDataSource extends DataSource {

    private FavoriteTagsLoadTask favoriteTagsLoadTask;
    /**
     * Set by the last successful load, true when it returned no cards; a failed load leaves it
     * unchanged.
     */
    private boolean isBottomReached;

    @Override
    public boolean isLoading() {
        return favoriteTagsLoadTask != null;
    }

    @Override
    public void doUpdate() {
        favoriteTagsLoadTask = new FavoriteTagsLoadTask();
        favoriteTagsLoadTask.execute(loadTaskCallback);
    }

    @Override
    public void loadMore(Object lastItemToLoadBehind) {
        BCCard feedItemLastLoaded = (BCCard) lastItemToLoadBehind;
        // Continues after the given card's id; the argument must be a BCCard, which is the data
        // the items built below carry.
        favoriteTagsLoadTask = new FavoriteTagsLoadTask(feedItemLastLoaded.id);
        favoriteTagsLoadTask.execute(loadTaskCallback);
    }

    @Override
    public boolean isBottomReached() {
        return isBottomReached;
    }

    private CallbackAsyncTask.Callback<List<BCCard>> loadTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {
        @Override
        public void onFinish(CallbackAsyncTask<List<BCCard>> callbackTask, List<BCCard> result, Throwable error) {
            FavoriteTagsLoadTask castedTask = (FavoriteTagsLoadTask) callbackTask;
            LoadType loadType = castedTask.isRequestUpdate()? LoadType.UPDATE : LoadType.LOAD_MORE;
            if (error == null) {
                isBottomReached = result.size() == 0;
            }
            // Cleared before notifying, so isLoading already reports false to any code that
            // notifyLoadCallback runs.
            favoriteTagsLoadTask = null;
            if (error == null) {
                List<ListItem> items = new ArrayList<ListItem>();
                int photoSize = getSuggestedPhotoSize(App.context());
                for (BCCard feedItem : result) {
                    // The card becomes the item's data, which FavoriteTagsActivity casts back to
                    // BCCard on a click.
                    ListItem item = new LoadFromUrlDefaultListItem(App.context(), feedItem.getThumbnail(), photoSize, feedItem);
                    items.add(item);
                }
                notifyLoadCallback(loadType, items, error);
            } else {
                notifyLoadCallback(loadType, null, error);
            }
        }
    };
}
