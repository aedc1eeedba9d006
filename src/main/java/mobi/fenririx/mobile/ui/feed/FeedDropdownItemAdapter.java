/*
 * Shows one row of the feed's dropdown menu: the title, and an icon kept in the PictureLoader that
 * all rows share. On a cache miss the row asks the loader to fetch the icon over the given
 * HttpClient, and it shows no icon until then. The listener registered in the constructor hears
 * about every picture the loader finishes, and it redraws the row only when that URL is this
 * item's icon. When the row's last view detaches, any pending request for the icon is cancelled.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.common.R;

/**
 * Row of the feed's dropdown menu: the item's title, and its icon fetched by the menu's shared
 * PictureLoader.
 */
class FeedDropdownItemAdapter extends ListItemAdapter {
    private final FeedDropdownMenuItem item;
    private final PictureLoader pictureLoader;
    private final HttpClient httpClient;

    /**
     * The menu hands in its application context; the row needs none of its own.
     */
    public FeedDropdownItemAdapter(FeedDropdownMenuItem item, PictureLoader pictureLoader, Context appContext, HttpClient httpClient) {
        this.item = item;
        this.pictureLoader = pictureLoader;
        this.httpClient = httpClient;
        // Field initializers run before the constructor body, so onPictureLoadedListener is
        // already set when it is registered here.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    }

    public Object getItem() {
        return item;
    }

    @Override
    protected void onViewUpdate(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.title);

        // The icon stays null when there is no URL or no cached picture, so setImageBitmap(null)
        // clears an icon left on a recycled view.
        Bitmap icon = null;
        if (item.iconUrl != null) {
            icon = pictureLoader.getPicture(item.iconUrl);
            if (icon == null) {
                // The request is keyed by the URL, the same key that cancelRequest uses when the
                // last view detaches.
                pictureLoader.requestPhoto(item.iconUrl, new LoadPictureFromUrlCallable(item.iconUrl, httpClient));
            }
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageBitmap(icon);
    }

    @Override
    protected void onLastViewDeattached() {
        if (item.iconUrl != null) {
            pictureLoader.cancelRequest(item.iconUrl);
        }
    }

    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String url, Bitmap bitmap) {
            // equals against a null iconUrl is false, so a row without an icon never redraws for a
            // loaded picture.
            if (url.equals(item.iconUrl)) {
                updateViews();
            }
        }
    };
}
