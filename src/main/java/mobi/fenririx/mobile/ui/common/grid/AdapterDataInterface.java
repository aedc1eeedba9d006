package mobi.fenririx.mobile.ui.common.grid;

import java.util.List;

/**
 * Receives the items that a PhotoGridSegment's DataSource loads.
 */
public interface AdapterDataInterface {
    void setData(List<ListItem> items);

    void addData(List<ListItem> items);

    void onSingleItemChanged(int index, ListItem item);

    List<ListItem> getItems();
}
