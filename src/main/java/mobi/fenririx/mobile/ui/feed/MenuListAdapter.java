/*
 * Supplies the rows of a dropdown menu list. updateMenu wraps each menu item in a
 * FeedDropdownItemAdapter, and all of them share one picture loader, the application context and
 * the HTTP client. It then tells the list to redraw. The base ListAdapter inflates each row
 * through createView and binds it through the item adapter from getAdapter, so the row count, item
 * lookup and binding all read the same menuItemAdapters list.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

class MenuListAdapter extends mobi.fenririx.mobile.ui.common.list.ListAdapter {
    private final HttpClient httpClient;
    private final PictureLoader pictureLoader;
    private final ArrayList<FeedDropdownItemAdapter> menuItemAdapters = new ArrayList<FeedDropdownItemAdapter>();
    private final Context context;

    public MenuListAdapter(Context context, HttpClient httpClient) {
        super(context);

        // The item adapters get the application context rather than the context passed in, while
        // the picture loader below is built from the passed context.
        this.context = context.getApplicationContext();
        this.httpClient = httpClient;
        this.pictureLoader = new PictureLoader(context, 128, 1);
    }

    @Override
    public int getCount() {
        return menuItemAdapters.size();
    }

    @Override
    public Object getItem(int position) {
        // The returned object comes from the wrapped item adapter, not the position itself.
        return menuItemAdapters.get(position).getItem();
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across calls to updateMenu.
        return position;
    }

    public void updateMenu(FeedDropdownMenuItem[] menuItems) {
        // updateMenu replaces the whole menu rather than appending to it, and an empty array
        // leaves the list empty.
        menuItemAdapters.clear();
        for (FeedDropdownMenuItem item : menuItems) {
            menuItemAdapters.add(new FeedDropdownItemAdapter(item, pictureLoader, context, httpClient));
        }
        
        // This runs after the list is rebuilt, so the view reads the new count.
        notifyDataSetChanged();
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.dropdown_menu_item, parent, false);
        return view;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return menuItemAdapters.get(position);
    }

}
