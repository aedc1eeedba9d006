/*
 * Shows the photos of one Facebook album in a grid, loading them page by page as the user scrolls.
 * onCreate needs a FacebookAlbum in the "album" extra and an open Facebook session; without either
 * it fails a debug assertion and finishes. It then sets up a GridViewAdapter and an AlbumLoader
 * built from the album id and the session token. Each loaded page is appended to the grid, and a
 * grid that is still empty shows a no-photos or load-failure message. The progress view follows
 * the loader's isLoading. Tapping a photo opens it full screen, and reaching the bottom requests
 * the next page.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.Session;

import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.social.common.PhotosActivity;

public class FacebookPhotosActivity extends PhotosActivity {

    public static final String EXTRA_ALBUM = "album";

    private GridViewAdapter gridViewAdapter;
    private AlbumLoader albumLoader;

    /**
     * Called twice in onCreate, once for the grid adapter and once for the loader.
     */
    protected HttpClient getHttpClient() {
        return CommonApp.Util.getCommonApp(this).getDefaultHttpClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookAlbum album = (FacebookAlbum) getIntent().getSerializableExtra(EXTRA_ALBUM);
        if (album == null) {
            AssertDebug.fail();
            finish();
            return;
        }

        Session s = FacebookUtils.getSession(getApplicationContext());
        if (!s.isOpened()) {
            AssertDebug.fail();
            finish();
            return;
        }

        gridViewAdapter = new GridViewAdapter(this, getHttpClient());
        setGridAdapter(gridViewAdapter);
        // The adapter and loader are only created after both checks pass, so they stay null when
        // onCreate finishes early.
        albumLoader = new AlbumLoader(getHttpClient(), album.id, s.getAccessToken());
        albumLoader.setOnPhotosLoadedListener(onPhotosLoadedListener);
        albumLoader.requestNextPage();
        setTitle(album.name);
        // Runs after the first page is requested, so it reads the loader's state once the fetch
        // has been asked for.
        updateProgress();
    }

    private void updateProgress() {
        getProgress().setVisibility(albumLoader.isLoading() ? View.VISIBLE : View.GONE);
    }

    private final AlbumLoader.OnPhotosLoadedListener onPhotosLoadedListener = new AlbumLoader.OnPhotosLoadedListener() {
        @Override
        public void onPageLoaded(List<FacebookPhoto> photos, Throwable e) {
            if (e == null) {
                gridViewAdapter.addData(photos);
                // The message appears only if the grid is still empty after adding, e.g. when the
                // first page has no photos. Later empty pages leave the photos already shown.
                if (gridViewAdapter.getCount() == 0) {
                    getListEmptyText().setVisibility(View.VISIBLE);
                    getListEmptyText().setText(R.string.socialPictures_noPhotosFound);
                }
            } else if (gridViewAdapter.getCount() == 0) {
                getListEmptyText().setVisibility(View.VISIBLE);
                getListEmptyText().setText(R.string.socialPictures_couldntLoadPhotos);
            }
            // Runs for both success and error, so the progress view hides once the loader reports
            // it is idle.
            updateProgress();
        }
    };

    @Override
    protected void onPictureClick(AdapterView<?> parent, View view, int position, long id) {
        FacebookPhoto facebookPhoto = (FacebookPhoto) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, PictureFullScreenGenericActivity.class);
        intent.putExtra("image_url", facebookPhoto.source);
        intent.putExtra("origin", 11);
        intent.putExtra("source_type", 1);
        intent.putExtra("source_service_share_id", facebookPhoto.id);
        Activities.startActivity(this, intent);
    }

    @Override
    protected void onScrolledToBottom() {
        // Null when onCreate finished early because the album or the session was missing.
        if (albumLoader != null) {
            albumLoader.requestNextPage();
        }
    }
}
