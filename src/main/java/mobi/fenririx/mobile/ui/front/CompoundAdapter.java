/*
 * Joins several BaseAdapters end to end so that one list shows them as consecutive sections. A
 * lazily rebuilt Markup maps each global position to a Segment. The Segment holds the sub-adapter,
 * its first and last global positions and the offset of its view types. getView, getItemViewType
 * and getItem subtract the segment start from the position and delegate to the sub-adapter. Every
 * sub-adapter registers one shared observer, so a change in any of them marks the Markup dirty and
 * is passed on to this adapter's own observers. Offsets are then recomputed on the next query, not
 * at the time of the notification.
 */
package mobi.fenririx.mobile.ui.front;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CompoundAdapter extends BaseAdapter {
    
    /**
     * Marking dirty before notifying matters, because the list answers the notification by calling
     * getCount and getView, and these must see recalculated offsets rather than stale ones.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override public void onChanged() {
            markup.setDirty();
            notifyDataSetChanged();
        }
        @Override public void onInvalidated() {
            markup.setDirty();
            notifyDataSetInvalidated();
        }
    };

    private final Markup markup = new Markup();

    /**
     * Sections appear in the order they are added, and the index a sub-adapter gets here is the
     * subAdapterIndex later reported in ListItem.
     */
    public void addAdapter(BaseAdapter adapter) {
        markup.add(adapter);
        adapter.registerDataSetObserver(dataSetObserver);
    }

    public BaseAdapter getSubAdapter(int subAdapterIndex) {
        return markup.getSubAdapter(subAdapterIndex);
    }

    @Override public int getViewTypeCount() {
        return markup.getViewTypeCount();
    }

    /**
     * View types are shifted so that sections never share a type number. If the first adapter has
     * 2 types it gets 0 and 1, and a second adapter with 3 types gets 2 to 4. This keeps each
     * convertView with the adapter that built it.
     */
    @Override public int getItemViewType(int position) {
        Segment segment = markup.getSegment(position);
        int subAdapterPosition = position - segment.start;
        int subAdapterType = segment.adapter.getItemViewType(subAdapterPosition);
        return segment.itemTypeStart + subAdapterType;
    }

    @Override public int getCount() {
        return markup.getTotalCount();
    }

    /**
     * Returns a new ListItem that says where the position falls, not the sub-adapter's own item.
     */
    @Override public Object getItem(int position) {
        return createListItem(position);
    }

    /**
     * The id is just the global position, so it changes whenever an earlier section grows or
     * shrinks.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        Segment segment = markup.getSegment(position);
        int subAdapterPosition = position - segment.start;
        return segment.adapter.getView(subAdapterPosition, convertView, parent);
    }

    private ListItem createListItem(int position) {
        Segment segment = markup.getSegment(position);
        ListItem listItem = new ListItem();
        listItem.subAdapterIndex = segment.adapterIndex;
        listItem.subAdapter = segment.adapter;
        listItem.subAdapterViewPosition = position - segment.start;
        listItem.subAdapterFirstViewPosition = segment.start;
        return listItem;
    }

    
    /**
     * Holds the section layout. Every reader recalculates first when the layout is dirty, so
     * counts are pulled from the sub-adapters only once per change.
     */
    private static class Markup {
        private final List<Segment> segments = new ArrayList<Segment>();
        private boolean isDirty = true;
        private int totalCount = -1;
        private int itemTypeCount = 1;

        public Markup() {
            this.isDirty = true;
        }

        public void add(BaseAdapter adapter) {
            Segment newSegment = new Segment(adapter, segments.size());
            segments.add(newSegment);
            isDirty = true;
        }

        /**
         * Scans the sections in order. Empty sections carry a start and end of -1, so no
         * non-negative position falls into them. A position past the total throws
         * IndexOutOfBoundsException.
         */
        public Segment getSegment(int position) {
            if (isDirty) {
                recalculate();
            }
            for (Segment segment : segments) {
                if (position >= segment.start && position <= segment.end) {
                    return segment;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        public BaseAdapter getSubAdapter(int subAdapterIndex) {
            return segments.get(subAdapterIndex).adapter;
        }

        public int getTotalCount() {
            if (isDirty) {
                recalculate();
            }
            return totalCount;
        }

        public int getViewTypeCount() {
            if (isDirty) {
                recalculate();
            }
            return itemTypeCount;
        }

        public void setDirty() {
            isDirty = true;
        }

        /**
         * Gives each non-empty adapter the next run of positions. With counts 3, 0 and 2, the
         * first section spans 0 to 2, the second gets -1 for both ends, the third spans 3 to 4,
         * and the total is 5. View type offsets are assigned even to empty sections, so their
         * types still count.
         */
        private void recalculate() {
            int cursor = -1;
            int itemTypeCursor = -1;
            for (Segment segment : segments) {
                int segmentItemsCount = segment.adapter.getCount();
                if (segmentItemsCount > 0) {
                    segment.start = cursor+1;
                    segment.end = segment.start + segmentItemsCount - 1;
                    cursor = segment.end;
                } else {
                    segment.start = -1;
                    segment.end = -1;
                }
                
                segment.itemTypeStart = itemTypeCursor + 1;
                itemTypeCursor += segment.adapter.getViewTypeCount();
            }
            totalCount = cursor+1;
            itemTypeCount = itemTypeCursor + 1;
            // With no sections the type count would be 0, but a ListView adapter must report at
            // least one view type.
            if (itemTypeCount < 1) itemTypeCount = 1;
            isDirty = false;
        }
    }
    
    private static class Segment {
        public int itemTypeStart = -1;
        public int start = -1;
        public int end = -1;
        public final BaseAdapter adapter;
        public final int adapterIndex;

        public Segment(BaseAdapter adapter, int adapterIndex) {
            this.adapter = adapter;
            this.adapterIndex = adapterIndex;
        }
    }
    
    /**
     * Result of getItem: the sub-adapter, its index, the position inside it and the global
     * position of its first row.
     */
    public static class ListItem {
        public int subAdapterIndex;
        public BaseAdapter subAdapter;
        public int subAdapterViewPosition;
        public int subAdapterFirstViewPosition;
    }
    
}
