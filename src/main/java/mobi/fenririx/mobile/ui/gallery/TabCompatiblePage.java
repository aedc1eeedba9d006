package mobi.fenririx.mobile.ui.gallery;

import android.widget.AbsListView;

/**
 * A page that can sit under a tab bar: it reports its list's scrolling and leaves room for the bar
 * above its content.
 */
public interface TabCompatiblePage {
    void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener);

    void setContentTopPadding(float paddingDips);
}
