package mobi.fenririx.mobile.ui.gallery;

import android.view.View;
import android.widget.AbsListView;

/**
 * Slides a panel out of view while its list scrolls on towards the end, and back in as soon as the
 * list scrolls back. UP moves the panel off the top edge, DOWN off the bottom edge.
 */
public class HideShowPanelController {

    public enum Direction {
        UP, DOWN
    }

    private static final long ANIMATION_DURATION = 200;

    private final View panel;
    private final Direction direction;
    private boolean hidden;
    private int lastFirstVisibleItem;
    private int lastTop;

    public HideShowPanelController(View root, int panelViewId, Direction direction) {
        this(root.findViewById(panelViewId), direction);
    }

    public HideShowPanelController(View panel, Direction direction) {
        this.panel = panel;
        this.direction = direction;
    }

    public void interpretListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(0);
        int top = firstChild != null ? firstChild.getTop() : 0;
        boolean movedOn;
        if (firstVisibleItem != lastFirstVisibleItem) {
            movedOn = firstVisibleItem > lastFirstVisibleItem;
        } else if (top != lastTop) {
            movedOn = top < lastTop;
        } else {
            return;
        }
        lastFirstVisibleItem = firstVisibleItem;
        lastTop = top;
        setHidden(movedOn);
    }

    private void setHidden(boolean hide) {
        if (hide == hidden) {
            return;
        }
        hidden = hide;
        int distance = direction == Direction.UP ? -panel.getBottom() : ((View) panel.getParent()).getHeight() - panel.getTop();
        panel.animate().translationY(hide ? distance : 0).setDuration(ANIMATION_DURATION);
    }
}
