/*
 * Shows the user's albums in a list built in code inside a top-panel layout. onCreate lays out the
 * screen, then fetches the albums on a background task whose callback, on the main thread, appends
 * them through ListAdapter; albumsParser turns each JSON album into a VkontakteAlbum. Tapping a
 * row reaches onAlbumClickListener, which starts the photos screen with that album as an extra.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.albums;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.vkontakte.Vkontakte;
import mobi.fenririx.mobile.model.social.vkontakte.VkontakteAlbum;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.photos.VkontaktePhotosActivity;
import mobi.fenririx.valentine.R;

/**
 * The logged-in user's VKontakte albums (the VK API's photos.getAlbums with covers); an album opens
 * its photos.
 */
public class VkontakteAlbumsActivity extends BcamDefaultActivity {

    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_top_panel_activity);
        ((TextView) findViewById(R.id.default_title)).setText(R.string.vkontakteAlbumsActivity_title);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        // onAlbumClickListener is an instance field initializer, so it is assigned when the object
        // is constructed and is already set here, although it is declared further down.
        listAdapter = new ListAdapter(onAlbumClickListener);
        ListView list = new ListView(this);
        list.setAdapter(listAdapter);
        ((ViewGroup) findViewById(R.id.content)).addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The id and token are read once, when the screen is created; need_covers=1 asks the API
        // for the thumb_id and thumb_src fields that albumsParser stores as the cover.
        final String url = "https://api.vk.com/method/photos.getAlbums?owner_id=" + Vkontakte.getUserId()
                + "&need_covers=1&access_token=" + Vkontakte.getAccessToken();
        new CallbackAsyncTask<List<VkontakteAlbum>>() {
            @Override
            protected List<VkontakteAlbum> doTask() throws Exception {
                // Runs off the main thread; an exception from the request or the parser comes back
                // to onFinish as e, with albums null.
                return App.getHttpClient().execute(url, JsonResponseHandler.create(albumsParser));
            }
        }.execute(new CallbackAsyncTask.Callback<List<VkontakteAlbum>>() {
            @Override
            public void onFinish(CallbackAsyncTask<List<VkontakteAlbum>> task, List<VkontakteAlbum> albums, Throwable e) {
                // On failure the error is only logged, so the list stays as it was, which is empty
                // on this first load.
                if (e == null) {
                    listAdapter.addData(albums);
                } else {
                    Log.e(e);
                }
            }
        });
    }

    private final ListAdapter.OnItemClickListener onAlbumClickListener = new ListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(VkontakteAlbum album) {
            Intent intent = new Intent(VkontakteAlbumsActivity.this, VkontaktePhotosActivity.class);
            // The photos screen gets the whole album under EXTRA_ALBUM, including the id read from
            // "aid".
            intent.putExtra(VkontaktePhotosActivity.EXTRA_ALBUM, album);
            Activities.startActivity(VkontakteAlbumsActivity.this, intent);
        }
    };

    /** {"response":[{"aid","title","size","thumb_id","thumb_src"}]} or {"error":{"error_msg"}}. */
    private static final JsonResponseHandler.Parser<List<VkontakteAlbum>> albumsParser = Vkontakte.responseParser(
            new JsonResponseHandler.Parser<VkontakteAlbum>() {
                @Override
                public VkontakteAlbum parse(JsonParser parser) throws IOException {
                    VkontakteAlbum album = new VkontakteAlbum();
                    // Called with the parser inside one album object; each nextValue moves to the
                    // next field's value until the album's closing brace.
                    while (parser.nextValue() != JsonToken.END_OBJECT) {
                        String field = parser.getCurrentName();
                        if (field.equals("aid")) {
                            album.id = parser.getText();
                        } else if (field.equals("title")) {
                            album.name = parser.getText();
                        } else if (field.equals("size")) {
                            // size must arrive as a JSON number, because getIntValue throws on a
                            // string token, and that fails the whole load.
                            album.count = parser.getIntValue();
                        } else if (field.equals("thumb_id")) {
                            album.coverPhotoId = parser.getText();
                        } else if (field.equals("thumb_src")) {
                            album.coverPhotoUrl = parser.getText();
                        }
                        // Runs after every field. For an object or array value it moves past the
                        // nested content, so that content's closing brace is not taken for the
                        // album's END_OBJECT; on a plain value it does nothing.
                        parser.skipChildren();
                    }
                    return album;
                }
            });
}
