/*
 * Backs the album list with one ItemAdapter per album, kept in arrival order. All items share one
 * PictureLoader, so cover downloads and the picture cache are common to every row. addData appends
 * a page and refreshes the view, and positions double as item ids.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.AlbumsListAdapter;

class ListAdapter extends AlbumsListAdapter {

    private final OnItemClickListener onItemClickListener;
    /**
     * Only ever appended to, so a position keeps meaning the same album and can serve as its id.
     */
    private List<ItemAdapter> adapters;
    private final PictureLoader pictureLoader;

    public ListAdapter(OnItemClickListener onItemClickListener) {
        super(App.context());
        this.adapters = new ArrayList<ItemAdapter>();
        this.onItemClickListener = onItemClickListener;
        // One loader for all rows, so a cover downloaded once is reused by any row showing the
        // same id.
        pictureLoader = new PictureLoader();
    }

    /**
     * Appends in the order the page lists albums; an empty page still triggers a refresh.
     */
    public void addData(List<OdnoklasnikiAlbum> result) {
        for (OdnoklasnikiAlbum album : result) {
            ItemAdapter adapter = new ItemAdapter(pictureLoader, album, onItemClickListener);
            adapters.add(adapter);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapters.size();
    }

    @Override
    public Object getItem(int position) {
        return adapters.get(position).getAlbum();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    public static interface OnItemClickListener {
        public void onItemClick(OdnoklasnikiAlbum album);
    }
}
