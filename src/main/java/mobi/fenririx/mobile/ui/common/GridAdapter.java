/*
 * Turns any list adapter into a grid by grouping its items into rows of a fixed column count, each
 * row being a horizontal LinearLayout of cell views. Metrics flow through onMetricsChanged: it
 * splits the item padding into two halves, defaults the edge paddings, and derives cell width and
 * height before row and cell layout params are built from them. Adjacent cells and rows each get
 * one half of the padding, so the gap between neighbours adds up to the item padding while outer
 * edges use the edge paddings. An observer forwards the source's change events, and getView needs
 * a source to have been set.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;

public class GridAdapter extends BaseAdapter {
    public static final float DEFAULT_PADDING_DIPS = 2;
    
    /**
     * These tags are stored on each cell under R.id.type so getView can tell source cells from
     * empty stubs; NULL means the row has no child in that slot yet.
     */
    private static final int NULL = 0;
    private static final int ITEM = 1;
    private static final int STUB = 2;
    
    private final Context context;
    private final int columns;
    
    private int leftEdgePadding;
    private int rightEdgePadding;
    private int topEdgePadding;
    private int bottomEdgePadding;
    private int halfPaddingStart;
    /**
     * For odd padding the start half takes the larger part, so padding 5 gives start 3 and end 2.
     */
    private int halfPaddingEnd;
    /**
     * Once this is set, the edge paddings stop following itemsPadding on later metric changes.
     */
    private boolean overrideEdgesPadding;
    private int itemsPadding;
    private int cellWidth;
    private boolean autoCellWidth;
    private int cellHeight;
    private int cellExtraHeight;
    
    private Adapter source;
    /**
     * Forwarding source changes makes the list recount its rows and rebind their cells.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        };
        
        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        };
    };
    
    public GridAdapter(Context context, int columns) {
        // A cell width of -1 asks for the width to be derived from the display width.
        this(context, columns, -1, Ui.toPixels(context, DEFAULT_PADDING_DIPS));
    }
    
    public GridAdapter(Context context, int columns, int cellWidth, int itemsPadding) {
        this.context = context;
        this.columns = columns;
        this.itemsPadding = itemsPadding;
        this.cellWidth = cellWidth;
        // This is decided once at construction, so later metric changes keep recomputing the
        // width.
        this.autoCellWidth = cellWidth == -1;
        onMetricsChanged();
    }
    
    public void setEdgesPadding(int padding) {
        setEdgesPaddings(padding, padding, padding, padding);
    }
    
    public void setCellExtraHeight(int extraHeight) {
        cellExtraHeight = extraHeight;
        onMetricsChanged();
    }
    
    public void setEdgesPaddings(int start, int end, int top, int bottom) {
        leftEdgePadding = start;
        rightEdgePadding = end;
        topEdgePadding = top;
        bottomEdgePadding = bottom;
        
        overrideEdgesPadding = true;
        
        onMetricsChanged();
    }
    
    private void onMetricsChanged() {
        // The larger half goes to the start, and the two halves always sum to itemsPadding.
        halfPaddingStart = itemsPadding - itemsPadding / 2;
        halfPaddingEnd = itemsPadding - halfPaddingStart;
        
        if (!overrideEdgesPadding) {
            topEdgePadding = itemsPadding;
            bottomEdgePadding = itemsPadding;
            leftEdgePadding = itemsPadding;
            rightEdgePadding = itemsPadding;
        }
        
        // Applies only when the adapter was built with cellWidth -1, and the result is stored in
        // cellWidth. For example,
        // 1080 px, 3 columns, padding 4 and edges 4 give (1080 - 16) / 3 = 354.
        if (autoCellWidth) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int displayWidth = displayMetrics.widthPixels;
            int paddingSum = (columns - 1) * itemsPadding + leftEdgePadding + rightEdgePadding;
            this.cellWidth = (displayWidth - paddingSum) / columns;
        }
        // This recalculation overwrites any height set earlier through setCellHeight.
        cellHeight = cellWidth + cellExtraHeight;
        
        notifyDataSetChanged();
    }
    
    public void setCellHeight(int cellHeight) {
        // This sends no change notification, and the next onMetricsChanged replaces the value.
        this.cellHeight = cellHeight;
    }
    
    public void setSourceAdapter(Adapter source) {
        // Unregistering the old source stops its events from reaching this grid.
        if (this.source != null) {
            this.source.unregisterDataSetObserver(dataSetObserver);
        }
        this.source = source;
        // The source must be non-null, because registering on a null argument throws after the old
        // source has already been detached.
        this.source.registerDataSetObserver(dataSetObserver);
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        if (source == null) {
            return 0;
        } else {
            int sourceCount = source.getCount();
            // Ceiling division, so 7 items in 3 columns give 3 rows and the last row is partly
            // filled.
            int result = sourceCount / columns;
            if (sourceCount % columns != 0) {
                result++;
            }
            return result;
        }
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row;
        if (convertView == null) {
            row = createRow(position, getCount());
        } else {
            // Recycled views are assumed to be rows that this adapter created.
            row = (LinearLayout) convertView;
            updateRowLayout(row, position, getCount());
        }
        
        for (int i = 0; i < columns; i++) {
            // For example, row 2 with 3 columns gives source positions 6, 7 and 8.
            int sourcePosition = columns * position + i;
            View convertCell = row.getChildAt(i);
            
            final int convertCellType;
            
            if (convertCell == null) {
                convertCellType = NULL;
            } else {
                convertCellType = (Integer) ViewTags.getTag(convertCell, R.id.type);
            }
            
            int currentCellType;
            View cell;
            if (sourcePosition < source.getCount()) {
                // Only a cell that already held a source item is offered back to the source for
                // reuse, never a stub.
                if (convertCellType == ITEM) {
                    cell = source.getView(sourcePosition, convertCell, null);
                } else {
                    cell = source.getView(sourcePosition, null, null);
                }
                ViewTags.setTag(cell, R.id.type, ITEM);
                currentCellType = ITEM;
            } else {
                // Empty stub views fill the trailing slots of the last row so the other cells keep
                // their width.
                if (convertCellType == STUB) {
                    cell = convertCell;
                } else {
                    cell = new View(context);
                }
                ViewTags.setTag(cell, R.id.type, STUB);
                currentCellType = STUB;
            }
            updateCellLayoutParams(cell, i, columns);
            
            if (convertCellType == NULL) {
                // A new row has no child here yet, so the cell is inserted rather than swapped.
                row.addView(cell, i);
            } else {
                // The child is swapped only when the cell view changed.
                if (convertCell != cell) {
                    row.removeViewAt(i);
                    row.addView(cell, i);
                }
            }
        }
        
        return row;
    }
    
    protected Context getContext() {
        return context;
    }
    
    protected void updateRowLayout(ViewGroup row, int position, int rowsCount) {
        // Inner rows take halfPaddingEnd on top and halfPaddingStart below, so with padding 5 the
        // vertical gap between two rows is 2 + 3.
        final int rowPaddingTop = position == 0? topEdgePadding: halfPaddingEnd;
        final int rowPaddingBottom = position == rowsCount - 1? bottomEdgePadding: halfPaddingStart;
        row.setPadding(leftEdgePadding, rowPaddingTop, rightEdgePadding, rowPaddingBottom);
        
        // The row height is the cell height plus this row's own top and bottom padding.
        AbsListView.LayoutParams rowLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight + rowPaddingTop + rowPaddingBottom);
        row.setLayoutParams(rowLayoutParams);
    }
    
    protected ViewGroup createRow(int position, int rowsCount) {
        LinearLayout row = new LinearLayout(getContext());
        updateRowLayout(row, position, rowsCount);
        return row;
    }
    
    protected void updateCellLayoutParams(View cell, int xPosition, int columns) {
        // The first and last cells take the edge paddings, while inner neighbours each take one
        // half, so their horizontal gap equals itemsPadding.
        int cellPaddingLeft = xPosition == 0? leftEdgePadding: halfPaddingEnd;
        int cellPaddingRight = xPosition == columns - 1? rightEdgePadding: halfPaddingStart;
        
        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);
        cellLayoutParams.setMargins(cellPaddingLeft, 0, cellPaddingRight, 0);
        cell.setLayoutParams(cellLayoutParams);
    }
}
