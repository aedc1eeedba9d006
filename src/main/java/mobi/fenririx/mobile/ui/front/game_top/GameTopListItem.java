/*
 * Holds one row's state: the game item to show now, an optional earlier item it replaces, and a
 * picture-loading callable for each thumbnail, both scaled to the suggested cell size. The list
 * adapter sets the animation fields, and ItemAdapter reads them and then clears them when it binds
 * the row. A row built without an earlier item starts with showNewItem set, so it shows the new
 * image straight away.
 */
package mobi.fenririx.mobile.ui.front.game_top;

import android.content.Context;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;

public class GameTopListItem {
    public final LoadPictureFromUrlCallable loadPictureNewCallable;
    public final LoadPictureFromUrlCallable loadPictureOldCallable;
    private GameItem gameItemNew;
    /**
     * Null when the row has no earlier item, in which case loadPictureOldCallable is null as well.
     */
    public final GameItem gameItemOld;

    /**
     * Start time on the AnimationUtils clock, applied to both of the row's animations.
     */
    public long animationStartTime;
    public boolean showTransitionAnimation;
    public boolean showNewItem;

    public GameItem getGameItemNew() {
        return gameItemNew;
    }

    public void setGameItemNew(GameItem gameItemNew) {
        this.gameItemNew = gameItemNew;
    }

    public GameTopListItem(Context context, GameItem cardNew, GameItem cardOld, int suggestedSize) {
        this.gameItemNew = cardNew;
        this.gameItemOld = cardOld;

        loadPictureNewCallable = new LoadPictureFromUrlCallable(cardNew.feedItem.getThumbnail(), App.getHttpClient());
        loadPictureNewCallable.setScaleParameters(1, suggestedSize, suggestedSize, true);

        if (cardOld != null) {
            loadPictureOldCallable = new LoadPictureFromUrlCallable(cardOld.feedItem.getThumbnail(), App.getHttpClient());
            loadPictureOldCallable.setScaleParameters(1, suggestedSize, suggestedSize, true);
        }
        else {
            loadPictureOldCallable = null;
        }

        // The new image shows at once only when there is no earlier item to transition from.
        showNewItem = cardOld != null ? false : true;
    }

    /**
     * Path of the new thumbnail only; the old callable is not consulted.
     */
    public String getFilePath() {
        return loadPictureNewCallable.getFilePath();
    }
}
