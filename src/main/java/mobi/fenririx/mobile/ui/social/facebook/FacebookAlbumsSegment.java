/*
 * Shows either a log-in button or the user's Facebook album list, depending on whether an opened
 * Facebook session has an access token. onViewCreated finds the views, wires the list to a
 * ListAdapter and an AlbumsLoader, then calls onLogInChanged. That method starts a fresh load
 * whenever the token differs from the last one seen. Pages come back through
 * onAlbumsLoadedListener, which fills the adapter or shows an empty or error text. The scroll
 * listener asks for the next page near the end of the list and also forwards every scroll event to
 * an optional outer listener.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.util.List;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;
import mobi.fenririx.mobile.ui.social.facebook.albums.AlbumsLoader;
import mobi.fenririx.mobile.ui.social.facebook.albums.ListAdapter;
import mobi.fenririx.mobile.ui.social.facebook.gridview.FacebookPhotosActivity;
import mobi.fenririx.valentine.R;

/**
 * The user's Facebook albums, loaded page by page while the list nears its end, or a log-in
 * button while no Facebook session is open. An album opens its photos.
 */
public class FacebookAlbumsSegment extends UiSegment implements TabCompatiblePage {

    /**
     * Outer listener that receives every scroll event; it is read on each event, so it may be set
     * before or after the view exists.
     */
    private AbsListView.OnScrollListener onListScrollListener;
    /**
     * Only read in onViewCreated, so it must be set before the view is created to reach the
     * button.
     */
    private View.OnClickListener onLogInClickListener;
    private float contentPadding;

    private View loginButton;
    private View progress;
    private TextView listEmptyText;
    private ListView list;
    private ListAdapter listAdapter;
    private AlbumsLoader albumsLoader;
    /**
     * Token the current list was loaded with, or null while logged out; onLogInChanged compares
     * against it to avoid reloading the same account.
     */
    private String accessToken;

    @Override
    public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    /** Read when the view is created. */
    @Override
    public void setContentTopPadding(float paddingDips) {
        this.contentPadding = paddingDips;
    }

    public void setOnLogInClickListener(View.OnClickListener onLogInClickListener) {
        this.onLogInClickListener = onLogInClickListener;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
        return layoutInflater.inflate(R.layout.facebook_albums_segment, null);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        loginButton = view.findViewById(R.id.facebook_login_button);
        loginButton.setOnClickListener(onLogInClickListener);
        progress = view.findViewById(R.id.progress);
        listEmptyText = (TextView) view.findViewById(R.id.listEmptyText);
        list = (ListView) view.findViewById(R.id.albums_list);
        // Only the top padding changes: the dip value from setContentTopPadding is turned into
        // pixels, and the other three sides keep the layout's values.
        list.setPadding(list.getPaddingLeft(), Ui.toPixels(context, contentPadding), list.getPaddingRight(), list.getPaddingBottom());
        list.setOnScrollListener(onScrollListener);
        listAdapter = new ListAdapter(onAlbumClickListener);
        list.setAdapter(listAdapter);
        albumsLoader = new AlbumsLoader();
        albumsLoader.setOnAlbumsLoadedListener(onAlbumsLoadedListener);
        // Runs once here so the first state, log-in button or loading list, matches the current
        // session.
        onLogInChanged();
    }

    /**
     * Shows the log-in button when there is no opened session and the list otherwise, and reloads
     * only on a new token. Example: logged in with token A loads A; calling again with A does
     * nothing; logging out sets accessToken to null; logging back in with A reloads, because A no
     * longer equals the stored null.
     */
    private void onLogInChanged() {
        // Called from a message handler too, which can arrive before the view exists or after it
        // is gone; without this check the view fields could be null.
        if (getView() == null) {
            return;
        }
        Session session = FacebookUtils.getSession(getActivity());
        String token = session != null && session.isOpened() ? session.getAccessToken() : null;
        loginButton.setVisibility(token == null ? View.VISIBLE : View.GONE);
        list.setVisibility(token == null ? View.GONE : View.VISIBLE);
        if (token == null) {
            listEmptyText.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        } else if (!token.equals(accessToken)) {
            // Clears the old account's albums and hands the new token to the adapter before the
            // loader starts, so rows added later are not mixed with the previous account's rows.
            listAdapter.clear();
            listAdapter.setAccessToken(token);
            listEmptyText.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            albumsLoader.update(token);
        }
        accessToken = token;
    }

    private final Handler<LoggedInChanged> loggedInChangedHandler = new Handler<LoggedInChanged>(LoggedInChanged.class) {
        @Override
        protected void handle(LoggedInChanged message) {
            onLogInChanged();
        }
    };

    private final AlbumsLoader.OnAlbumsLoadedListener onAlbumsLoadedListener = new AlbumsLoader.OnAlbumsLoadedListener() {
        // Runs for each finished page, whether it succeeded or failed.
        @Override
        public void onPageLoaded(List<FacebookAlbum> albums, Throwable e) {
            progress.setVisibility(View.GONE);
            if (e == null) {
                listAdapter.addData(albums);
            }
            // Only an empty list shows a message, so a failed later page leaves the albums already
            // shown in place; the text tells "none found" apart from "couldn't load".
            if (listAdapter.getCount() == 0) {
                listEmptyText.setVisibility(View.VISIBLE);
                listEmptyText.setText(e == null ? R.string.profile_noAlbumsFound : R.string.profile_couldntLoadAlbums);
            }
        }
    };

    private final ListAdapter.OnItemClickListener onAlbumClickListener = new ListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(FacebookAlbum album) {
            Intent intent = new Intent(getActivity(), FacebookPhotosActivity.class);
            intent.putExtra(FacebookPhotosActivity.EXTRA_ALBUM, album);
            Activities.startActivity(getActivity(), intent);
        }
    };

    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The count check matters because totalItemCount is 0 before the first page, and 0 + 0
            // >= -2 would otherwise request a page at once. Example: 20 rows, first visible 15, 3
            // visible: 18 >= 18, so the next page is asked for two rows before the end.
            if (accessToken != null && listAdapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                albumsLoader.requestNextPage();
            }
            if (onListScrollListener != null) {
                onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (onListScrollListener != null) {
                onListScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    };
}
