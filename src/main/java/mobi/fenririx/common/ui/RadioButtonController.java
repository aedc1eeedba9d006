/*
 * Wires a click listener onto each mapped button, and each listener captures its own item id. A
 * click is turned into either a selection change or a second click. The selected state is kept in
 * selection together with hasSelection and is mirrored onto every button by setSelection, which
 * both clicks and callers use.
 */
package mobi.fenririx.common.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

/**
 * Makes a group of buttons act as one choice between items: each item id maps to a button view id.
 * Tapping a button selects its item and tells the listener; tapping the selected one again is a
 * second click. setSelection only shows the choice and tells no one.
 */
public class RadioButtonController {

    public interface OnItemSelectedListener {
        void onItemSelected(int itemId, View button);

        /**
         * The default does nothing, so listeners only need to implement onItemSelected.
         */
        default void onItemSecondClick(int itemId, View button) {
        }
    }

    private final View group;
    private final SparseIntArray buttonIdByItemId;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * The -1 is only a placeholder. hasSelection, not this value, tells whether anything is
     * selected, so any item id, -1 included, can be chosen.
     */
    private int selection = -1;
    private boolean hasSelection;

    public RadioButtonController(View root, int groupViewId, SparseIntArray buttonIdByItemId) {
        this(root.findViewById(groupViewId), buttonIdByItemId);
    }

    public RadioButtonController(ViewGroup group, SparseIntArray buttonIdByItemId) {
        // The cast makes this call go to the private View constructor rather than to itself.
        this((View) group, buttonIdByItemId);
    }

    private RadioButtonController(View group, SparseIntArray buttonIdByItemId) {
        this.group = group;
        this.buttonIdByItemId = buttonIdByItemId;
        for (int i = 0; i < buttonIdByItemId.size(); i++) {
            final int itemId = buttonIdByItemId.keyAt(i);
            // Every mapped button id must be found under the group, or the constructor fails here.
            group.findViewById(buttonIdByItemId.valueAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onButtonClick(itemId, button);
                }
            });
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * This sets both the selected state and, for Checkable buttons, the checked state. Example:
     * with map {1: A, 2: B}, setSelection(3) unselects A and B but still records 3, so the next
     * tap on A selects item 1.
     */
    public void setSelection(int itemId) {
        selection = itemId;
        hasSelection = true;
        for (int i = 0; i < buttonIdByItemId.size(); i++) {
            View button = group.findViewById(buttonIdByItemId.valueAt(i));
            boolean selected = buttonIdByItemId.keyAt(i) == itemId;
            button.setSelected(selected);
            if (button instanceof Checkable) {
                ((Checkable) button).setChecked(selected);
            }
        }
    }

    private void onButtonClick(int itemId, View button) {
        // Tapping the button that is already selected changes nothing and only reports a second
        // click.
        if (hasSelection && selection == itemId) {
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSecondClick(itemId, button);
            }
        } else {
            // The selection is updated before the listener runs, so the buttons already show the
            // new choice when it is told.
            setSelection(itemId);
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(itemId, button);
            }
        }
    }
}
