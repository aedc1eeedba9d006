/*
 * Keeps a flat list of Item rows for the current Mode, built by rebuild from the matching map in
 * Decorations, and serves it to a horizontal list through the BaseAdapter methods. rebuild runs
 * whenever the mode, the decorations or the sync binder change, and after a group is opened or
 * closed. Selection and lock state only trigger notifyDataSetChanged, because they change how rows
 * look, not which rows exist. Taps on rows go to the OnItemClickListener, and previews are cached
 * by decoration id until the decorations are replaced.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import it.sephiroth.android.library.widget.AbsHListView;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;

/**
 * The editor's strip of decorations of the current mode: decorations, groups of decorations that open
 * and close on a tap, and, while the decorations sync runs or after it failed, a progress item that
 * retries on a tap. A decoration that needs a log-in shows a padlock while the user is not logged in.
 */
public class ScrollingSelectorAdapter extends BaseAdapter implements AbsHListView.OnScrollListener {
    /**
     * Row kinds; their values double as getItemViewType results, so they must stay within 0 to
     * getViewTypeCount()-1.
     */
    private static final int TYPE_DECORATION = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_PROGRESS = 2;

    private static class Item {
        final int type;
        final CardDecoration decoration;
        /**
         * The group name on a group row; null on the other rows.
         */
        final String group;

        Item(int type, CardDecoration decoration, String group) {
            this.type = type;
            this.decoration = decoration;
            this.group = group;
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final int previewSize;
    private Decorations decorations;
    private Mode mode = Mode.OFF;
    private final List<Item> items = new ArrayList<Item>();
    /**
     * Names of the open groups, kept across rebuilds and mode switches.
     */
    private final Set<String> expandedGroups = new HashSet<String>();
    /**
     * The chosen decoration id per mode, so each mode keeps its own selection.
     */
    private final Map<Mode, Integer> currentItems = new EnumMap<Mode, Integer>(Mode.class);
    private final Map<Integer, Bitmap> previews = new HashMap<Integer, Bitmap>();
    private OnItemClickListener onItemClickListener;
    private DecorationsSyncService.Binder binder;
    private boolean loggedIn;

    public ScrollingSelectorAdapter(Context context, Decorations decorations) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.previewSize = context.getResources().getDimensionPixelSize(R.dimen.editPicture_selector_itemSize);
        this.decorations = decorations;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        notifyDataSetChanged();
    }

    /** Shows the locks afresh, e.g. after the user got a decoration. */
    public void updateLocked() {
        notifyDataSetChanged();
    }

    public void setDecorationsSyncServiceBinder(DecorationsSyncService.Binder binder) {
        this.binder = binder;
        rebuild();
    }

    public void decorationsChanged(Decorations decorations) {
        this.decorations = decorations;
        previews.clear();
        rebuild();
    }

    public void switchTo(Mode mode) {
        this.mode = mode;
        rebuild();
    }

    /** The decoration shown as chosen in that mode; 0 for none. */
    public void setCurrentItem(Mode mode, int decorationId) {
        // put returns the previous id, so the list is redrawn only when the visible mode's choice
        // actually changes; setting 7 twice redraws once.
        Integer old = currentItems.put(mode, decorationId);
        if (mode == this.mode && (old == null || old != decorationId)) {
            notifyDataSetChanged();
        }
    }

    private Map<Integer, ? extends CardDecoration> decorationsOf(Mode mode) {
        switch (mode) {
            case CIRCLES:
                return decorations.getCircles();
            case FRAMES:
                return decorations.getFrames();
            case EFFECTS:
                return decorations.getEffects();
            case GLOWS:
                return decorations.getFilters();
            case BEAUTIFIERS:
                return decorations.getBeautifiers();
            // OFF gets an empty map; because the progress row is also skipped for OFF, the list is
            // then empty.
            default:
                return new HashMap<Integer, CardDecoration>();
        }
    }

    private void rebuild() {
        items.clear();
        Set<String> groups = new HashSet<String>();
        List<CardDecoration> all = new ArrayList<CardDecoration>(decorationsOf(mode).values());
        for (CardDecoration decoration : all) {
            if (decoration.group == null) {
                items.add(new Item(TYPE_DECORATION, decoration, null));
            } else if (groups.add(decoration.group)) {
                items.add(new Item(TYPE_GROUP, decoration, decoration.group));
                if (expandedGroups.contains(decoration.group)) {
                    for (CardDecoration member : all) {
                        if (decoration.group.equals(member.group)) {
                            items.add(new Item(TYPE_DECORATION, member, null));
                        }
                    }
                }
            }
        }
        // The progress row is added only when a binder is present, so getView can call the binder
        // without a null check. The row shows while the sync runs and stays as a retry row after a
        // failure.
        if (mode != Mode.OFF && binder != null && (binder.isRunning() || binder.isFailed())) {
            items.add(new Item(TYPE_PROGRESS, null, null));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).decoration;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids change whenever rebuild reorders rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Item item = items.get(position);
        if (item.type == TYPE_PROGRESS) {
            if (view == null) {
                view = inflater.inflate(R.layout.edit_progress_item, parent, false);
            }
            // Not running means failed here, since at rebuild time the row exists only for running
            // or failed syncs.
            boolean failed = !binder.isRunning();
            view.findViewById(R.id.progress).setVisibility(failed ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.retryText).setVisibility(failed ? View.VISIBLE : View.GONE);
            // Only the failed state is clickable; the spinner state clears any listener left on a
            // recycled view.
            view.setOnClickListener(failed ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onRetryClick();
                    }
                }
            } : null);
            return view;
        }
        if (view == null) {
            // Recycled views come from rows of the same type, so a group row never reuses a
            // decoration row's layout.
            view = inflater.inflate(item.type == TYPE_GROUP ? R.layout.edit_group_item : R.layout.edit_picture_selector_item,
                    parent, false);
        }
        ((ImageView) view.findViewById(R.id.preview)).setImageBitmap(preview(item.decoration));
        ((TextView) view.findViewById(R.id.title)).setText(item.type == TYPE_GROUP ? item.group : item.decoration.name);
        if (item.type == TYPE_GROUP) {
            view.setSelected(expandedGroups.contains(item.group));
        } else {
            Integer current = currentItems.get(mode);
            // The id is unboxed and compared with the decoration id; with no choice for this mode,
            // no row is selected.
            view.setSelected(current != null && current == item.decoration.id);
            // The padlock shows only while the user is logged out and the decoration requires a
            // log-in.
            view.findViewById(R.id.lock).setVisibility(item.decoration.logInToUnlock && !loggedIn ? View.VISIBLE : View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(position, item);
            }
        });
        return view;
    }

    private void onClickItem(int position, Item item) {
        if (item.type == TYPE_GROUP) {
            // add returns false for an already open group, which is then removed, so expanded
            // holds the new state: true when the group was just opened.
            boolean expanded = expandedGroups.add(item.group);
            if (!expanded) {
                expandedGroups.remove(item.group);
            }
            // The rows are rebuilt before the listener hears of it, and position still points at
            // the group row, because members are inserted after it and the rows before it do not
            // move.
            rebuild();
            if (onItemClickListener != null) {
                onItemClickListener.onGroupItemClick(position, expanded);
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onDecorationItemClick(mode, item.decoration);
        }
    }

    private Bitmap preview(CardDecoration decoration) {
        Bitmap preview = previews.get(decoration.id);
        if (preview == null) {
            // Made at previewSize and cached, so scrolling back does not render it again.
            preview = decoration.getPreview(context, previewSize);
            previews.put(decoration.id, preview);
        }
        return preview;
    }

    @Override
    public void onScrollStateChanged(AbsHListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
