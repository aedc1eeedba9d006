/*
 * Drives a PhotoGridSegment inside a Robolectric activity against PagedSource, whose pages the
 * test delivers by hand, and checks when the grid calls doUpdate and loadMore and what its adapter
 * and item list hold. PagedSource counts doUpdate calls and records each loadMore argument. Each
 * request marks it as loading until answer builds the cards and hands them to notifyLoadCallback.
 * Order matters: createView comes before any answer, and layout runs after an answer so the list
 * knows which rows are visible before it decides to ask for more.
 */
package mobi.fenririx.mobile.ui.common.grid;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.valentine.R;

/** The grid asks its source for the first page, then for the page after the last item once scrolled to the bottom. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridSegmentTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /** A source whose pages the test hands over; it records what the grid asked for. */
    private static class PagedSource extends DataSource {
        /**
         * Number of doUpdate calls; creating the view alone must bring it to exactly 1.
         */
        int updates;
        /**
         * Each bottomItemData the grid passed to loadMore, in call order; its size shows how many
         * further pages were requested.
         */
        List<Object> loadMoreAfter = new ArrayList<Object>();
        /**
         * Set by each request and cleared by answer, so isLoading reports a request still waiting
         * for its page.
         */
        boolean loading;
        boolean bottomReached;

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public void doUpdate() {
            updates++;
            loading = true;
        }

        @Override
        public void loadMore(Object bottomItemData) {
            loadMoreAfter.add(bottomItemData);
            loading = true;
        }

        @Override
        public boolean isBottomReached() {
            return bottomReached;
        }

        /**
         * Builds last - first + 1 cards, so 1..6 gives "card 1".."card 6". getData and
         * getPictureUid both return the label, and no picture callable is given. Loading is
         * cleared before notifyLoadCallback runs, so anything the callback checks through
         * isLoading sees the source idle.
         */
        void answer(LoadType type, int first, int last) {
            List<ListItem> items = new ArrayList<ListItem>();
            for (int i = first; i <= last; i++) {
                final String data = "card " + i;
                items.add(new ListItem() {
                    public Callable<Bitmap> getLoadPictureCallable() {
                        return null;
                    }

                    public String getPictureUid() {
                        return data;
                    }

                    public Object getData() {
                        return data;
                    }
                });
            }
            loading = false;
            notifyLoadCallback(type, items, null);
        }
    }

    /**
     * Gives the view an exact 480 by 800 pixel size and positions its children, so the list can
     * work out its visible rows and whether its bottom is on screen.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void pagesLoadUntilTheBottomIsReached() {
        BcamDefaultActivity activity = Robolectric.buildActivity(BcamDefaultActivity.class).setup().get();
        PagedSource source = new PagedSource();
        PhotoGridSegment segment = new PhotoGridSegment(source);
        activity.addSegment(segment);
        View view = segment.createView(activity, activity.getLayoutInflater());
        ListView list = (ListView) view.findViewById(R.id.list);

        // createView by itself asks for the first page, and the progress view shows while that
        // page is pending.
        assertEquals(1, source.updates);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress).getVisibility());

        source.answer(DataSource.LoadType.UPDATE, 1, 6);
        layout(view);
        // All of the first page shows, so the grid asks for the page after its last item, with a
        // progress row below the two rows of three.
        assertEquals(1, source.loadMoreAfter.size());
        assertEquals("card 6", source.loadMoreAfter.get(0));
        assertEquals(3, list.getAdapter().getCount());

        // Two more cards arrive, and the bottom is declared reached before the next layout.
        source.answer(DataSource.LoadType.LOAD_MORE, 7, 8);
        source.bottomReached = true;
        layout(view);

        // The second page is appended after the first, giving 8 items in delivery order.
        assertEquals(8, segment.getListItems().size());
        assertEquals("card 8", segment.getListItems().get(7).getData());
        // Eight cards at three per row make rows of 3, 3 and 2, which is 3 rows and no progress
        // row; loadMoreAfter stays at 1 because the bottom is reached.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, source.loadMoreAfter.size());
    }

    @Test
    public void failedLoadKeepsTheItemsAndAnUpdateReplacesThem() {
        BcamDefaultActivity activity = Robolectric.buildActivity(BcamDefaultActivity.class).setup().get();
        PagedSource source = new PagedSource();
        PhotoGridSegment segment = new PhotoGridSegment(source);
        activity.addSegment(segment);
        segment.createView(activity, activity.getLayoutInflater());

        source.answer(DataSource.LoadType.UPDATE, 1, 4);
        source.loading = false;
        // A LOAD_MORE callback with no items and an IOException stands for a failed page; the four
        // cards already shown must remain.
        source.notifyLoadCallback(DataSource.LoadType.LOAD_MORE, null, new java.io.IOException("offline"));
        assertEquals(4, segment.getListItems().size());

        // An UPDATE answer replaces the list rather than appending: 2 items, starting with "card
        // 10".
        source.answer(DataSource.LoadType.UPDATE, 10, 11);
        assertEquals(2, segment.getListItems().size());
        assertEquals("card 10", segment.getListItems().get(0).getData());
    }
}
