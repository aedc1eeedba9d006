/*
 * Keeps the entries as drawable resource ids and draws the button from the first of three sources
 * that applies: a fixed button drawable, the current entry, or nothing. Each tap builds a fresh
 * popup from the layout resource, so the popup always matches the present entries and selection.
 * Picking an entry dismisses the popup, makes the entry current and then calls the listener.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.R;

/**
 * A button showing the current entry's picture; a tap opens a list of all entries' pictures (the
 * popup layout of the "layout" attribute, entries added to its R.id.dropdown_list), and picking one
 * makes it current and tells the listener.
 */
public class DropDownList extends FrameLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(DropDownList view, int index);
    }

    private final ImageView button;
    private final int popupLayoutId;
    private final Drawable separator;
    private final int separatorMargin;
    private final int itemHeight;
    private final int itemBackgroundId;
    private final boolean horizontal;
    /**
     * Always a private copy. Replacing it leaves currentItemIndex as it was, so an index past the
     * new end shows no entry until it is set again.
     */
    private List<Integer> drawableIds = new ArrayList<Integer>();
    private int currentItemIndex = -1;
    private int buttonDrawableId;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * The last popup shown. It is kept so a second popup is skipped while this one is open, and so
     * the entries' clicks can dismiss it.
     */
    private PopupWindow popup;

    public DropDownList(Context context) {
        this(context, null);
    }

    public DropDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownList);
        popupLayoutId = a.getResourceId(R.styleable.DropDownList_layout, R.layout.camera_dropdown_list);
        separator = a.getDrawable(R.styleable.DropDownList_separator);
        separatorMargin = a.getDimensionPixelSize(R.styleable.DropDownList_separator_margin, 0);
        // The default item height is 48 dp, for example 96 px at density 2; items are this tall in
        // either orientation.
        itemHeight = a.getDimensionPixelSize(R.styleable.DropDownList_itemHeight,
                Math.round(48 * getResources().getDisplayMetrics().density));
        itemBackgroundId = a.getResourceId(R.styleable.DropDownList_itemBackground, 0);
        horizontal = a.getBoolean(R.styleable.DropDownList_horizontal, false);
        a.recycle();

        button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    public void setDrawableIds(List<Integer> drawableIds) {
        this.drawableIds = new ArrayList<Integer>(drawableIds);
        updateButton();
    }

    /**
     * The entries from an array resource of drawables.
     */
    public void setDrawableIds(int arrayResId) {
        TypedArray array = getResources().obtainTypedArray(arrayResId);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not a resource becomes 0.
            ids.add(array.getResourceId(i, 0));
        }
        array.recycle();
        setDrawableIds(ids);
    }

    /**
     * -1 (or any index without an entry) means no entry is current.
     */
    public void setCurrentItemIndex(int index) {
        currentItemIndex = index;
        updateButton();
    }

    public int getCurrentItemIndex() {
        return currentItemIndex;
    }

    /**
     * A fixed picture for the button, whatever entry is current; 0 shows the current entry again.
     */
    public void setButtonDrawableId(int drawableResId) {
        buttonDrawableId = drawableResId;
        updateButton();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private void updateButton() {
        if (buttonDrawableId != 0) {
            button.setImageResource(buttonDrawableId);
        } else if (currentItemIndex >= 0 && currentItemIndex < drawableIds.size()) {
            button.setImageResource(drawableIds.get(currentItemIndex));
        } else {
            button.setImageDrawable(null);
        }
    }

    private void showList() {
        // No popup opens without entries, and none opens while one is already showing, so repeated
        // taps do not stack popups.
        if (drawableIds.isEmpty() || (popup != null && popup.isShowing())) {
            return;
        }
        View content = LayoutInflater.from(getContext()).inflate(popupLayoutId, null);
        ViewGroup list = (ViewGroup) content.findViewById(R.id.dropdown_list);
        // Orientation is forced only when the container is a LinearLayout.
        if (list instanceof LinearLayout) {
            ((LinearLayout) list).setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        for (int i = 0; i < drawableIds.size(); i++) {
            // Separators go before every entry except the first, so n entries get n - 1
            // separators.
            if (i > 0 && separator != null) {
                ImageView separatorView = new ImageView(getContext());
                separatorView.setImageDrawable(separator);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin runs across the list's direction: top and bottom in a horizontal
                // list, left and right in a vertical one.
                if (horizontal) {
                    params.setMargins(0, separatorMargin, 0, separatorMargin);
                } else {
                    params.setMargins(separatorMargin, 0, separatorMargin, 0);
                }
                list.addView(separatorView, params);
            }
            ImageView item = new ImageView(getContext());
            item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            item.setImageResource(drawableIds.get(i));
            if (itemBackgroundId != 0) {
                item.setBackgroundResource(itemBackgroundId);
            }
            // Marks the current entry through the selected state, which a state-dependent item
            // background can show.
            item.setSelected(i == currentItemIndex);
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popup is assigned after the loop but before any entry can be clicked, so
                    // here it refers to this popup.
                    popup.dismiss();
                    // Setting the index updates the button before the listener runs, so the
                    // listener already sees the new getCurrentItemIndex.
                    setCurrentItemIndex(index);
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(DropDownList.this, index);
                    }
                }
            });
            // Horizontal lists get square items itemHeight wide. Vertical items are at least as
            // wide as this view: a 200 px button with 96 px items gives 200 by 96.
            list.addView(item, new LinearLayout.LayoutParams(horizontal ? itemHeight : Math.max(getWidth(), itemHeight), itemHeight));
        }
        // Focusable and touchable outside, with the background set below, so a touch outside the
        // popup dismisses it.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_list_background));
        popup.showAsDropDown(this);
    }
}
