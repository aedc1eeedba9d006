package mobi.fenririx.common.ui;

import android.view.View;

/** Keyed view tags (key: a resource id); typed on reading. */
public final class ViewTags {

    private ViewTags() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getTag(View view, int key) {
        return (T) view.getTag(key);
    }

    public static void setTag(View view, int key, Object value) {
        view.setTag(key, value);
    }
}
