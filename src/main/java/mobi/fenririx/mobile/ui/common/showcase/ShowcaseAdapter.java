package mobi.fenririx.mobile.ui.common.showcase;

import android.content.Context;
import android.view.ViewGroup;

import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;

/**
 * Lays the source adapter's items out as a showcase: rows of three cells over the display width,
 * the bottom row with some extra padding below it.
 */
public class ShowcaseAdapter extends ThreeColumnsAdapter {
    private int bottomLineExtraPadding;

    public ShowcaseAdapter(Context context) {
        super(context);
    }

    public void setBottomLineExtraPadding(int px) {
        bottomLineExtraPadding = px;
        notifyDataSetChanged();
    }

    @Override
    protected void updateRowLayout(ViewGroup row, int position, int rowsCount) {
        super.updateRowLayout(row, position, rowsCount);
        if (position == rowsCount - 1) {
            row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(),
                    row.getPaddingBottom() + bottomLineExtraPadding);
            row.getLayoutParams().height += bottomLineExtraPadding;
        }
    }
}
