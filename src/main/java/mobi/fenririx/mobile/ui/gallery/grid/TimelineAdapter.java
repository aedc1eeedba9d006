/*
 * Lays out a GalleryAdapter's photos as list rows. buildRows walks the source in order and adds a
 * date line whenever the calendar day changes, then photo rows that each cover up to COLUMNS
 * consecutive source positions. An observer on the source rebuilds the rows whenever the source
 * notifies. Photo rows ask the source for each cell's view, so look and touch handling come from
 * GalleryAdapter. The rows themselves are disabled. setSourceAdapter must be called before the
 * list first asks for rows.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lays the source's photos out as a timeline: a date line for each day, then that day's photos in
 * rows of COLUMNS cells.
 */
public class TimelineAdapter extends BaseAdapter {

    /**
     * GalleryAdapter also divides the screen width by this to size its cells.
     */
    static final int COLUMNS = 3;

    /**
     * With two view types, the list recycles a convertView only into a row of the same type, which
     * keeps the casts in getView matched.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_PHOTOS = 1;

    /** A date line (dateText set) or a row of photos from start to end (exclusive). */
    private static final class Row {
        String dateText;
        /**
         * start and end are source positions. For example, start 3 and end 5 cover photos 3 and 4.
         */
        int start;
        int end;
    }

    private final Activity activity;
    private GalleryAdapter sourceAdapter;
    private List<Row> rows = new ArrayList<Row>();

    private final DataSetObserver sourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildRows();
        }
    };

    public TimelineAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setSourceAdapter(GalleryAdapter sourceAdapter) {
        // The old source is unregistered so that its changes no longer rebuild these rows.
        if (this.sourceAdapter != null) {
            this.sourceAdapter.unregisterDataSetObserver(sourceObserver);
        }
        this.sourceAdapter = sourceAdapter;
        sourceAdapter.registerDataSetObserver(sourceObserver);
        buildRows();
    }

    private void buildRows() {
        List<Row> newRows = new ArrayList<Row>();
        // The day key compares calendar days in the default time zone. The LONG format is only the
        // text shown on the date line.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        String day = null;
        Row photos = null;
        for (int i = 0; i < sourceAdapter.getCount(); i++) {
            // dateAdded is in seconds and Date takes milliseconds. Because dateAdded is a long,
            // the multiplication is done in long arithmetic.
            Date date = new Date(sourceAdapter.getItem(i).dateAdded * 1000);
            // Take dates D1,D1,D1,D1,D2. This builds a D1 date line, photos [0,3), photos [3,4), a
            // D2 date line, and photos [4,5).
            if (!dayFormat.format(date).equals(day)) {
                day = dayFormat.format(date);
                Row dateRow = new Row();
                dateRow.dateText = dateFormat.format(date);
                newRows.add(dateRow);
                // Clearing photos starts the new day on its own row, even when the previous row is
                // not full.
                photos = null;
            }
            // A new row starts when there is none yet for this day or the current row already
            // holds COLUMNS photos.
            if (photos == null || photos.end - photos.start == COLUMNS) {
                photos = new Row();
                photos.start = i;
                newRows.add(photos);
            }
            photos.end = i + 1;
        }
        rows = newRows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).dateText != null ? TYPE_DATE : TYPE_PHOTOS;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never take clicks. Taps reach the listener through the cells' own touch handlers.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        if (row.dateText != null) {
            TextView dateView = convertView != null ? (TextView) convertView : new TextView(activity);
            dateView.setText(row.dateText);
            return dateView;
        }
        LinearLayout rowView = convertView != null ? (LinearLayout) convertView : new LinearLayout(activity);
        for (int i = 0; i < COLUMNS; i++) {
            int sourcePosition = row.start + i;
            View cell = rowView.getChildAt(i);
            if (sourcePosition < row.end) {
                // The existing cell is passed as convertView. GalleryAdapter reuses any ImageView
                // it receives, so the same cell usually comes back.
                View newCell = sourceAdapter.getView(sourcePosition, cell, rowView);
                if (newCell != cell) {
                    if (cell != null) {
                        rowView.removeViewAt(i);
                    }
                    // The width and height come from the params that GalleryAdapter sets on every
                    // cell, at cellSize by cellSize.
                    rowView.addView(newCell, i, new LinearLayout.LayoutParams(newCell.getLayoutParams().width,
                            newCell.getLayoutParams().height));
                }
                newCell.setVisibility(View.VISIBLE);
            } else if (cell != null) {
                // In a short row, for example start 3 and end 4, the spare slots turn INVISIBLE.
                // They keep their space, so the visible cells stay in their columns.
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;
    }
}
