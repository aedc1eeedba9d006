/*
 * Fetches one URL of the album listing and streams its JSON into a Result. The parser walks the
 * root object field by field, collecting albums from "data" and the next-page link from "paging".
 * Any other field is skipped whole. doTask runs the request through the app's shared HTTP client,
 * and the CallbackAsyncTask base delivers the Result or the error.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;

/**
 * Loads one page of the user's albums from the Graph API: {"data":[{"id","name","count",
 * "cover_photo"}], "paging":{"next":url}}.
 */
class LoadAlbumsTask extends CallbackAsyncTask<LoadAlbumsTask.Result> {

    public static class Result {
        /**
         * Filled in the order the albums appear in "data".
         */
        public final List<FacebookAlbum> albums = new ArrayList<FacebookAlbum>();
        /** Null on the last page. */
        public String nextPageUrl;
    }

    private final String pageUrl;

    public LoadAlbumsTask(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    protected Result doTask() throws Exception {
        return App.getHttpClient().execute(pageUrl, JsonResponseHandler.create(parser));
    }

    private final JsonResponseHandler.Parser<Result> parser = new JsonResponseHandler.Parser<Result>() {
        @Override
        public Result parse(JsonParser parser) throws IOException {
            Result result = new Result();
            // The first nextToken steps onto the root's opening brace, then each nextValue moves
            // to the next top-level value until the root closes.
            for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
                String name = parser.getCurrentName();
                if (name.equals("data")) {
                    // Each nextToken inside the array lands on an album's opening brace, and
                    // parseAlbum consumes everything up to its closing brace, so the next call
                    // sees the following album or the array end.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        result.albums.add(parseAlbum(parser));
                    }
                } else if (name.equals("paging")) {
                    while (parser.nextValue() != JsonToken.END_OBJECT) {
                        if ("next".equals(parser.getCurrentName())) {
                            result.nextPageUrl = parser.getText();
                        }
                        // Skips nested objects or arrays inside "paging" so the loop stays at this
                        // depth; on plain values it has nothing to skip.
                        parser.skipChildren();
                    }
                } else {
                    // Skips unknown top-level fields along with their children, so nested content
                    // cannot be read as top-level fields.
                    parser.skipChildren();
                }
            }
            return result;
        }
    };

    /**
     * Reads one album object whose opening brace is already current and returns with its closing
     * brace current. Fields that are not listed are skipped with their children, and fields that
     * are missing stay at FacebookAlbum's defaults.
     */
    private static FacebookAlbum parseAlbum(JsonParser parser) throws IOException {
        FacebookAlbum album = new FacebookAlbum();
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            if (name.equals("id")) {
                album.id = parser.getText();
            } else if (name.equals("name")) {
                album.name = parser.getText();
            } else if (name.equals("count")) {
                album.count = parser.getIntValue();
            } else if (name.equals("cover_photo")) {
                album.coverPhotoId = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        return album;
    }
}
