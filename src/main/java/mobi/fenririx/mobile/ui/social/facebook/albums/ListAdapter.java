/*
 * Backs the Facebook albums list with one ItemAdapter per non-empty album. All rows share a single
 * PictureLoader, so cover downloads and the memory cache are shared across rows. addData appends a
 * page of albums and clear empties the list, each followed by notifyDataSetChanged. The loader
 * copies the current token into each download task when it creates the task, so setAccessToken
 * should run before rows are drawn.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.AlbumsListAdapter;

/**
 * List adapter for ListView which is used in Facebook albums activity.
 */
public class ListAdapter extends AlbumsListAdapter {

    private final OnItemClickListener onItemClickListener;
    private List<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
    private final PictureLoader pictureLoader;

    public ListAdapter(OnItemClickListener onItemClickListener) {
        super(App.context());
        this.onItemClickListener = onItemClickListener;
        this.pictureLoader = new PictureLoader();
    }

    public void setAccessToken(String accessToken) {
        pictureLoader.setAccessToken(accessToken);
    }

    public void addData(List<FacebookAlbum> facebookAlbums) {
        for (FacebookAlbum facebookAlbum : facebookAlbums) {
            // Albums with a count of zero or less are skipped. For example, a page with counts 5,
            // 0 and 2 adds two rows.
            if (facebookAlbum.count > 0) { // Ignore empty albums.
                ItemAdapter adapter = new ItemAdapter(pictureLoader, facebookAlbum, onItemClickListener);
                adapters.add(adapter);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        adapters.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapters.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the album itself, not its ItemAdapter.
        return adapters.get(position).getAlbum();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list is cleared and refilled.
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    public interface OnItemClickListener {
        void onItemClick(FacebookAlbum album);
    }
}
