/*
 * Backs the album list. addData appends one row adapter per album and refreshes the list, the base
 * AlbumsListAdapter draws each position through getAdapter, and getItem hands back that row's
 * album.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.albums;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.vkontakte.VkontakteAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.AlbumsListAdapter;

/**
 * One row per album in load order; the rows share one PictureLoader for their covers.
 */
class ListAdapter extends AlbumsListAdapter {

    public interface OnItemClickListener {
        void onItemClick(VkontakteAlbum album);
    }

    private final OnItemClickListener onItemClickListener;
    /**
     * Only ever appended to, never cleared or reordered, so a position keeps naming the same row.
     */
    private final List<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
    private final PictureLoader pictureLoader = new PictureLoader();

    public ListAdapter(OnItemClickListener onItemClickListener) {
        super(App.context());
        this.onItemClickListener = onItemClickListener;
    }

    public void addData(List<VkontakteAlbum> albums) {
        for (VkontakteAlbum album : albums) {
            adapters.add(new ItemAdapter(pictureLoader, album, onItemClickListener));
        }
        // Runs even for an empty list; a second call adds its albums after the first batch instead
        // of replacing it.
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
        // The position doubles as the id, which holds steady because rows are only appended.
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }
}
