/*
 * Shows up to three small badge images for a user's achievements. setAchievements stores the array
 * and calls updateView, which resolves each of the first three entries to a Badge through the
 * shared Achievements catalog by id and level. For each badge it shows the loader's already
 * available bitmap or asks the PictureLoader to fetch the image. When a fetch finishes, the
 * loader's callback uses badgeUrlToImageViewMap to find the view still waiting for that URL.
 * setPictureLoader has to be called before non-empty achievements are set, because updateBadge
 * cannot load anything without a loader.
 */
package mobi.fenririx.mobile.ui.achievements;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.achievements.data.AchievementsUpdated;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.valentine.R;

public class ThreeBadgesView extends LinearLayout {

    private ImageView badge1;
    private ImageView badge2;
    private ImageView badge3;

    private UserAchievement[] achievements;
    private Achievements achievementCache;
    private PictureLoader pictureLoader;
    /**
     * Applies a loaded bitmap only if its URL is still a key in the map, so images from an earlier
     * updateView land nowhere once the map has been rebuilt.
     */
    private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String url, Bitmap bitmap) {
            if (badgeUrlToImageViewMap.containsKey(url)) {
                ImageView badgeView = badgeUrlToImageViewMap.get(url);
                badgeView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Re-runs updateView when an AchievementsUpdated message is handled, so the slots are resolved
     * again against the reloaded catalog.
     */
    private Handler<AchievementsUpdated> achievementsUpdatedHandler = new Handler<AchievementsUpdated>(AchievementsUpdated.class) {
        @Override
        protected void handle(AchievementsUpdated message) {
            updateView();
        }
    };

    /**
     * Maps each shown badge's small-image URL to the slot that displays it; updateView rebuilds it
     * on every call.
     */
    private final Map<String, ImageView> badgeUrlToImageViewMap = new HashMap<String, ImageView>();

    public ThreeBadgesView(Context context, AttributeSet inAttrs) {
        super(context, inAttrs);

        inflate(context, R.layout.three_badges_view, this);
        badge1 = (ImageView) findViewById(R.id.badge1);
        badge2 = (ImageView) findViewById(R.id.badge2);
        badge3 = (ImageView) findViewById(R.id.badge3);
    }

    /**
     * Registers the picture-loaded listener, so it should be called once, before setAchievements
     * receives data.
     */
    public void setPictureLoader(PictureLoader pictureLoader) {
        this.pictureLoader = pictureLoader;
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener );
    }

    public void setAchievements(UserAchievement[] achievements) {
        this.achievements = achievements;
        updateView();
    }

    private void updateView() {
        UserAchievement achievement;

        // Dropping old entries keeps late bitmaps for badges no longer shown from overwriting the
        // new ones.
        badgeUrlToImageViewMap.clear();

        if (achievements == null || achievements.length == 0) {
            for (int i = 0; i < 3; ++i) {
                ImageView badgeView = getBadgeViewByIndex(i);
                badgeView.setImageBitmap(null);
            }

            return;
        }

        // Slots past the array's end get a null achievement and are blanked. For example, a
        // two-element array fills slots 0 and 1 and clears slot 2.
        for (int i = 0; i < 3; ++i) {
            if (i < achievements.length) {
                achievement = achievements[i];
            } else {
                achievement = null;
            }

            Badge badge = null;
            if (achievement != null) {
                badge = getBadge(achievement.id, achievement.level);
            }

            // A null badge covers both a missing entry and an id or level the catalog cannot
            // resolve; either way the slot is blanked.
            if (badge != null) {
                updateBadge(i, badge);
                // The URL is registered even if the bitmap was already set, and any later delivery
                // for it just sets the same slot again.
                badgeUrlToImageViewMap.put(badge.badgeSmallActive, getBadgeViewByIndex(i));
            } else {
                getBadgeViewByIndex(i).setImageBitmap(null);
            }
        }
    }

    /**
     * Passing null takes the empty branch of updateView, which blanks all three slots.
     */
    public void clear() {
        setAchievements(null);
    }

    /**
     * If the loader has no bitmap yet, it starts a fetch into the badge cache folder and sets the
     * view to null. The slot stays blank until the listener delivers the image.
     */
    private void updateBadge(int badgeIndex, Badge badge) {
        if (pictureLoader == null) {
            AssertDebug.fail();
            return;
        }

        String url = badge.badgeSmallActive;
        Bitmap bitmap = pictureLoader.getPicture(url);
        if (bitmap == null) {
            LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(
                    url, App.getHttpClient(), Achievements.CACHE_FOLDER);
            pictureLoader.requestPhoto(url, callable);
        }

        ImageView badgeView = getBadgeViewByIndex(badgeIndex);
        badgeView.setImageBitmap(bitmap);
    }

    /**
     * Keeps a strong reference to the catalog, so the soft reference holding it cannot be cleared
     * while this view exists.
     */
    private List<Achievement> getAchievementsData() {
        if (achievementCache == null) {
            achievementCache = Achievements.getWeaklyReferencedInstance(getContext());
        }

        List<Achievement> achievements = achievementCache.getAchievements();
        return achievements;
    }

    /**
     * Levels are 1-based. For example, level 2 gives index 1 and badges.get(1). The search stops
     * at the first matching id, and it yields null when the level is out of range or no id
     * matches.
     */
    private Badge getBadge(long achievementId, int level) {
        Badge result = null;

        List<Achievement> achievements = getAchievementsData();
        for (Achievement achievement : achievements) {
            if (achievement.id != achievementId) {
                continue;
            }

            int index = level - 1;
            if (index >= 0 && index < achievement.badges.size()) {
                result = achievement.badges.get(index);
            }
            break;
        }

        return result;
    }

    /**
     * Maps slot indexes 0 to 2 to the three inflated views; any other index throws.
     */
    private ImageView getBadgeViewByIndex(int index) {
        switch (index) {
            case 0:
                return badge1;
            case 1:
                return badge2;
            case 2:
                return badge3;
        }

        throw new IllegalArgumentException();
    }
}
