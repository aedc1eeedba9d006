/*
 * Shows the logged-in user's Odnoklassniki albums in a list built in code under a titled top panel
 * with a back button. onCreate wires the ListAdapter and a scroll listener, then creates an
 * AlbumsLoader. The loader's pages are appended to the adapter, and its errors are only logged.
 * The first page is asked for at the end of onCreate; later pages are asked for when scrolling
 * nears the end.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiAlbum;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.valentine.R;

/**
 * The logged-in user's Odnoklassniki albums, a page at a time while the list nears its end.
 */
public class OdnoklasnikiAlbumsActivity extends BcamDefaultActivity {

    private ListAdapter listAdapter;
    private AlbumsLoader albumsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_top_panel_activity);
        ((TextView) findViewById(R.id.default_title)).setText(R.string.odnoklasnikiAlbumsActivity_title);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        // There is no Odnoklassniki photos screen for an album to open, so a click does nothing.
        listAdapter = new ListAdapter(new ListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(OdnoklasnikiAlbum album) {
            }
        });
        // Built in code and added to the panel's content area, filling it in both directions.
        ListView list = new ListView(this);
        list.setAdapter(listAdapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The count check keeps an empty list from requesting pages, because 0 + 0 >= -2
                // would otherwise be true before the first page arrives. Example: 10 rows, first
                // visible 5, 3 visible: 8 >= 8 requests more.
                if (listAdapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                    albumsLoader.requestNextPage();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        ((ViewGroup) findViewById(R.id.content)).addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        albumsLoader = new AlbumsLoader();
        albumsLoader.setOnAlbumsLoadedListener(new AlbumsLoader.OnAlbumsLoadedListener() {
            @Override
            public void onPageLoaded(List<OdnoklasnikiAlbum> albums, Throwable exception) {
                // A failed page is only logged; the screen shows no message and keeps any albums
                // already loaded.
                if (exception == null) {
                    listAdapter.addData(albums);
                } else {
                    Log.e(exception);
                }
            }
        });
        // Runs last, after the listener is set, so the first page's result cannot arrive with
        // nobody listening.
        albumsLoader.requestNextPage();
    }
}
