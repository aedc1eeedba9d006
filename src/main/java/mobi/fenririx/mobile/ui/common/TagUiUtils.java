package mobi.fenririx.mobile.ui.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.fenririx.mobile.common.R;

/**
 * The app's known tags, in their default order, with a big and a small icon each.
 */
public class TagUiUtils {
    private static final List<String> TAGS = Arrays.asList(
            "love", "sunset", "sea", "flowers", "city", "night", "selfie", "friends", "food", "party");
    private static final int[] BIG_ICONS = {
            R.drawable.t_1, R.drawable.t_2, R.drawable.t_3, R.drawable.t_4, R.drawable.t_5,
            R.drawable.t_6, R.drawable.t_7, R.drawable.t_8, R.drawable.t_9, R.drawable.t_10};
    private static final int[] SMALL_ICONS = {
            R.drawable.t_1_p, R.drawable.t_2_p, R.drawable.t_3_p, R.drawable.t_4_p, R.drawable.t_5_p,
            R.drawable.t_6_p, R.drawable.t_7_p, R.drawable.t_8_p, R.drawable.t_9_p, R.drawable.t_10_p};

    public List<String> getTagsInDefaultOrder() {
        return new ArrayList<String>(TAGS);
    }

    /**
     * Drawable id of the tag's big icon; 0 for an unknown or null tag.
     */
    public int getBigIcon(String tag) {
        int index = TAGS.indexOf(tag);
        return index < 0 ? 0 : BIG_ICONS[index];
    }

    /**
     * Drawable id of the tag's small icon; 0 for an unknown or null tag.
     */
    public int getSmallIcon(String tag) {
        int index = TAGS.indexOf(tag);
        return index < 0 ? 0 : SMALL_ICONS[index];
    }
}
