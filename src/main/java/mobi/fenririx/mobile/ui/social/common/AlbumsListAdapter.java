package mobi.fenririx.mobile.ui.social.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.valentine.R;

/**
 * A list of a social network's albums: each row shows an album's cover (coverPhoto), its title
 * and a progress view while the cover loads.
 */
public abstract class AlbumsListAdapter extends ListAdapter {

    public AlbumsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.facebook_albums_item, parent, false);
    }
}
