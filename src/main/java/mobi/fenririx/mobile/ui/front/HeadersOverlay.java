/*
 * Draws two decks of three stacked page cards over a list whose adapter wraps a CompoundAdapter of
 * pages: a top deck that sticks near the overlay top and a bottom deck peeking from the bottom
 * edge. The list scroll listener finds which page owns the last visible row, shows or hides cards,
 * and slides each top card to follow its page's in-list header, storing the result in topDeckTops.
 * onLayout places cards from those stored tops, the pull-to-refresh listener shifts top cards by
 * the pull offset, and tapping a stacked top card scrolls the list back to its start.
 */
package mobi.fenririx.mobile.ui.front;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.valentine.R;

public class HeadersOverlay extends ViewGroup {
    /**
     * Top cards stack 5 dips apart, so card i rests i * 5 dips below the overlay top.
     */
    private static final float TOP_CARD_OFFSET_DIPS = 5f;
    /**
     * Each bottom card leaves a 10-dip strip of the card behind it showing.
     */
    private static final float BOTTOM_CARD_OFFSET_DIPS = 10f;

    /**
     * The scroll listener calls getSubAdapter for indices 0 to 2, so the CompoundAdapter needs at
     * least three sub-adapters.
     */
    private static final int CARDS_COUNT = 3;
    private ListView list;
    private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        // Requires the list adapter to be a HeaderViewListAdapter wrapping a CompoundAdapter; any
        // other adapter makes the casts below throw ClassCastException.
        @Override
        public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            ListView castedListView = (ListView) list;
            int listViewHeadersCount = castedListView.getHeaderViewsCount();
            int listViewFootersCount = castedListView.getFooterViewsCount();

            int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
            // Example: first visible 2 and 5 visible give last 6; with 10 rows and 1 footer the
            // last non-footer row is min(6, 8) = 6.
            int lastNotFooterItemPosition = Math.min(lastItemPosition, totalItemCount - listViewFootersCount - 1);

            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) list.getAdapter();
            CompoundAdapter compoundAdapter = (CompoundAdapter) headerViewListAdapter.getWrappedAdapter();

            // Only runs when some row past the list's own header views is visible; otherwise both
            // decks keep their previous state.
            if (lastNotFooterItemPosition > listViewHeadersCount - 1) {

                CompoundAdapter.ListItem lastVisibleListItem = (CompoundAdapter.ListItem) headerViewListAdapter.getItem(lastNotFooterItemPosition);
                // Pages after this one belong to the bottom deck, pages up to it to the top deck.
                int lastVisiblePageIndex = lastVisibleListItem.subAdapterIndex;

                for (int i = 0; i < CARDS_COUNT; i++) {
                    View header = bottomDeck.get(i);

                    // Later non-empty pages always show their bottom card; the last visible page's
                    // card depends on where its in-list header sits.
                    if (i >= lastVisiblePageIndex && !compoundAdapter.getSubAdapter(i).isEmpty()) {
                        if (i == lastVisiblePageIndex) {
                            int headerPosition = lastVisibleListItem.subAdapterFirstViewPosition;
                            // Turns the page header's adapter position into an index among
                            // on-screen children by adding the list's header views and subtracting
                            // the first visible position.
                            int childPosition = headerPosition - firstVisibleItem + listViewHeadersCount;
                            View headerView = list.getChildAt(childPosition);
                            if (headerView != null) {

                                int headerTop = headerView.getTop();
                                int headerPositionOverParentBottom = list.getHeight() - headerTop;
                                int cardTopPosition = getBottomCardTopPosition(getContext(), lastVisiblePageIndex);
                                // Example at 1 px per dip: list height 800 and header top 750 give
                                // 50 px above the bottom; page 0's slot is 30 px, so the card
                                // hides because the real header has risen past its slot.
                                if (headerPositionOverParentBottom > cardTopPosition) {
                                    header.setVisibility(View.INVISIBLE);
                                } else {
                                    header.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // No on-screen child at that index, so the bottom card is hidden.
                                header.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            header.setVisibility(View.VISIBLE);
                        }
                    } else {
                        header.setVisibility(View.INVISIBLE);
                    }
                }

                // Maps a page index to its header row now on screen; rows that are not
                // CompoundAdapter items, such as the list's own headers and footers, are skipped.
                SparseArray<View> visibleHeaders = new SparseArray<View>();
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {

                    Object uncastedItem = list.getAdapter().getItem(i);
                    if (uncastedItem == null || !(uncastedItem instanceof CompoundAdapter.ListItem)) {
                        continue;
                    }
                    CompoundAdapter.ListItem item = (CompoundAdapter.ListItem) uncastedItem;
                    int subAdapterPosition = item.subAdapterViewPosition;
                    int itemType = item.subAdapter.getItemViewType(subAdapterPosition);

                    // Type 0 marks a page header because HeaderAdapter gives its first row HEADER.
                    if (itemType == HeaderAdapter.HEADER) {
                        View header = list.getChildAt(i - firstVisibleItem);
                        visibleHeaders.put(item.subAdapterIndex, header);
                    }
                }

                for (int cardIndex = 0; cardIndex < CARDS_COUNT; cardIndex++) {
                    View card = topDeck.get(cardIndex);
                    // Top cards show for non-empty pages up to the last visible one.
                    if (cardIndex <= lastVisiblePageIndex && !compoundAdapter.getSubAdapter(cardIndex).isEmpty()) {
                        card.setVisibility(View.VISIBLE);
                        View header = visibleHeaders.get(cardIndex);
                        int cardTopMargin = getTopCardTopMargin(getContext(), cardIndex);
                        if (header != null) {
                            int headerTop = header.getTop();
                            // The card top is the larger of its resting margin and the in-list
                            // header's top, so it rides down with the header and sticks at its
                            // margin once the header passes; margin 10 with header at 200 gives
                            // 200, with header at -40 gives 10.
                            if (headerTop <= cardTopMargin) {
                                topDeckTops[cardIndex] = cardTopMargin;
                            } else {
                                topDeckTops[cardIndex] = headerTop;
                            }
                        } else {
                            topDeckTops[cardIndex] = cardTopMargin;
                        }
                        // Stored so the pull-to-refresh listener and onLayout can reapply the
                        // position.
                        setTop(card, topDeckTops[cardIndex]);
                    } else {
                        card.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
    };
    private PullToRefreshBase.OnPullToRefreshScrollListener onPullToRefreshScrollListener = new PullToRefreshBase.OnPullToRefreshScrollListener() {
        // Each stored top minus the pull offset t moves the top cards with the pulled list; a
        // stored top of 10 and t of -60 place the card at 70.
        @Override
        public void onScroll(int l, int t) {
            for (int cardIndex = 0; cardIndex < CARDS_COUNT; cardIndex++) {
                View card = topDeck.get(cardIndex);
                setTop(card, topDeckTops[cardIndex] - t);
            }
        }
    };
    private final View.OnClickListener onTopCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the tapped top card by identity; -1 means the view is none of them.
            int cardIndex = -1;
            for (int i = 0; i < topDeck.size(); i++) {
                View card = topDeck.get(i);
                if (card == v) {
                    cardIndex = i;
                    break;
                }
            }
            if (cardIndex != -1) {
                Integer cardMaxTop = getTopCardTopMargin(getContext(), cardIndex);
                View card = topDeck.get(cardIndex);
                if (cardMaxTop != null) {
                    int cardHeight = card.getHeight();
                    int cardTop = card.getTop();
                    // Scrolls to the first row only when the card top is no lower than its resting
                    // margin plus its own height, e.g. margin 10 and height 48 allow tops up to
                    // 58.
                    if (cardTop <= cardMaxTop + cardHeight) {
                        ListView listView = getList();
                        if (listView != null) {
                            listView.smoothScrollToPosition(0);
                        } else {
                            AssertDebug.fail();
                        }
                    }
                }
            }
        }
    };
    private PullToRefreshListView pullToRefresh;
    private final List<View> topDeck = new ArrayList<View>();
    private final List<View> bottomDeck = new ArrayList<View>();
    /**
     * Each card's top before the pull offset; null until the first layout or scroll sets it.
     */
    private final Integer[] topDeckTops = new Integer[CARDS_COUNT];
    /**
     * Null until the first layout, then computed once from the overlay height and kept.
     */
    private final Integer[] bottomDeckTops = new Integer[CARDS_COUNT];

    public HeadersOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Top cards are added before bottom cards, so bottom cards draw above them where they
        // overlap.
        for (int i = 0; i < CARDS_COUNT; i++) {
            View topCard = createHeader(getContext(), this, i);
            // A clickable card takes the tap itself instead of letting it reach the list beneath.
            topCard.setClickable(true);
            topCard.setOnClickListener(onTopCardClickListener);
            addView(topCard);
            topDeck.add(topCard);
            topDeckTops[i] = null;
        }
        for (int i = 0; i < CARDS_COUNT; i++) {
            View bottomCard = createHeader(getContext(), this, i);
            addView(bottomCard);
            bottomDeck.add(bottomCard);
            bottomDeckTops[i] = null;
        }
    }

    public void setList(ListView list) {
        list.setOnScrollListener(onListScrollListener);
        this.list = list;
    }

    public void setPullToRefresh(PullToRefreshListView pullToRefresh) {
        pullToRefresh.setOnPullToRefreshScrollListener(onPullToRefreshScrollListener);
        // The inner ListView gets the same scroll listener, so the decks follow both the pull
        // offset and list scrolling.
        pullToRefresh.getRefreshableView().setOnScrollListener(onListScrollListener);
        this.pullToRefresh = pullToRefresh;
    }

    public ListView getList() {
        // The pull-to-refresh list wins when both setters have been called.
        return pullToRefresh != null ? pullToRefresh.getRefreshableView() : list;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures every card with the overlay's own specs; onLayout uses those measured heights.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < CARDS_COUNT; i++) {
            View card = topDeck.get(i);
            if (topDeckTops[i] == null) {
                topDeckTops[i] = getTopCardTopMargin(getContext(), i);
            }
            // Subtracting the pull scroll keeps a layout pass from undoing the shift made by
            // onPullToRefreshScrollListener.
            int scrollY = pullToRefresh != null ? pullToRefresh.getScrollY() : 0;
            int topMargin = topDeckTops[i] - scrollY;
            card.layout(0, topMargin, width, topMargin + card.getMeasuredHeight());
        }
        for (int i = 0; i < CARDS_COUNT; i++) {
            View card = bottomDeck.get(i);
            if (bottomDeckTops[i] == null) {
                int cardTopPosition = getBottomCardTopPosition(getContext(), i);
                // Example at 1 px per dip on a 600 px overlay: card 0 at 570, card 1 at 580, card
                // 2 at 590.
                bottomDeckTops[i] = height - cardTopPosition;
            }
            int topMargin = bottomDeckTops[i];
            card.layout(0, topMargin, width, topMargin + card.getMeasuredHeight());
        }
    }

    private static int getBottomCardTopPosition(Context context, int index) {
        // Index 0 gives 30 dips, 1 gives 20, 2 gives 10, so earlier pages sit higher.
        float visibleHeightDips = (CARDS_COUNT - index) * BOTTOM_CARD_OFFSET_DIPS;
        return Ui.toPixels(context, visibleHeightDips);
    }


    private static int getTopCardTopMargin(Context context, int index) {
        // Index 0, 1 and 2 give 0, 5 and 10 dips.
        float marginDips = TOP_CARD_OFFSET_DIPS * index;
        return Ui.toPixels(context, marginDips);
    }

    public static View createHeader(Context context, ViewGroup parent, int cardIndex) {
        // Inflated with the parent for layout params but not attached; the caller adds it.
        View header = LayoutInflater.from(context).inflate(R.layout.board_header, parent, false);
        View headerBackground = header.findViewById(R.id.header_background);
        ImageView title = (ImageView) header.findViewById(R.id.title);
        switch (cardIndex) {
            case 0:
                headerBackground.setBackgroundResource(R.drawable.board_1_p);
                title.setImageResource(R.drawable.board_1_t);
                break;
            case 1:
                headerBackground.setBackgroundResource(R.drawable.board_2_p);
                title.setImageResource(R.drawable.board_2_t);
                break;
            case 2:
                headerBackground.setBackgroundResource(R.drawable.board_3_p);
                title.setImageResource(R.drawable.board_3_t);
                break;
            // Only card indices 0 to 2 have artwork.
            default:
                throw new IllegalArgumentException();
        }

        return header;
    }

    private static void setTop(View child, int newTop) {
        // Moves the child by the difference from its current top with offsetTopAndBottom, without
        // a layout pass, keeping its height.
        int currentTop = child.getTop();
        int offset = newTop - currentTop;
        child.offsetTopAndBottom(offset);
    }
}
