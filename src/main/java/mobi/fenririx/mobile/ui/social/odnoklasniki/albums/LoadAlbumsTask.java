/*
 * Fetches one page of the user's albums with the photos.getAlbums API method. doTask gets an
 * access token, builds the URL with the optional paging anchor, the requested fields and a page
 * size of 100, signs it, and runs the request through a JSON handler backed by parser. The parser
 * collects albums, the next anchor and the hasMore flag, and turns a non-zero error_code into
 * OdnoklasnikiResponseException. AlbumsLoader passes the returned anchor into the next task.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.odnoklasinki.Odnoklasniki;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiAlbum;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadAlbumsTask extends CallbackAsyncTask<LoadAlbumsTask.Result> {

    private final String pagingAnchor;

    public LoadAlbumsTask(String pagingAnchor) {
        this.pagingAnchor = pagingAnchor;
    }

    @Override
    protected Result doTask() throws Exception {

        // The token is used twice: as a query parameter and as input to signUrl.
        String accessToken = Odnoklasniki.obtainAccessToken();

        // A null anchor drops the pagingAnchor parameter, which requests the first page; count=100
        // caps the albums per reply.
        String url =
                "https://api.odnoklassniki.ru/fb.do?method=photos.getAlbums" +
                "&format=json" +
                "&access_token=" + accessToken +
                "&application_key=" + "YOUR_APPLICATION_KEY" +
                (pagingAnchor != null ? "&pagingAnchor=" + pagingAnchor: "") +
                "&fields=album.aid,album.title,album.created,album.photos_count,photo.id,photo.pic50x50,photo.pic128x128,photo.pic640x480" +
                "&count=100";

        // signUrl receives the finished URL, so every parameter must be appended before this call.
        String signedUrl = Odnoklasniki.signUrl(url, accessToken);

        Result result = App.getHttpClient().execute(signedUrl, JsonResponseHandler.create(parser));

        return result;
    }

    /**
     * Walks the top-level object the same way as RequestTokenTask: nextToken consumes the opening
     * brace, and nextValue steps to each field's value. Inside "albums", each nextToken lands on
     * an album's start, and the OdnoklasnikiAlbum constructor must consume that album through its
     * closing brace, or the next token read here would be wrong.
     */
    private JsonResponseHandler.Parser<Result> parser = new JsonResponseHandler.Parser<Result>() {
        @Override
        public Result parse(JsonParser parser) throws IOException {
            List<OdnoklasnikiAlbum> albums = new ArrayList<OdnoklasnikiAlbum>();
            String nextPageAnchor = null;
            boolean hasMore = false;
            int errorCode = 0; // 0 means no errors
            String errorMessage = null;


            for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
                String fieldname = parser.getCurrentName();
                if (fieldname.equals("albums")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        OdnoklasnikiAlbum album = new OdnoklasnikiAlbum(parser);
                        albums.add(album);
                    }
                }
                else if (fieldname.equals("hasMore")) {
                    // Stays false when the reply omits hasMore, which AlbumsLoader treats as the
                    // last page.
                    hasMore = parser.getBooleanValue();
                }
                else if (fieldname.equals("pagingAnchor")) {
                    nextPageAnchor = parser.getText();
                }
                else if (fieldname.equals("error_code")) {
                    errorCode = parser.getIntValue();
                }
                else if (fieldname.equals("error_msg")) {
                    errorMessage = parser.getText();
                }
                else {
                    parser.skipChildren();
                }
            }

            // A reply with error_code 5 and error_msg "m" throws with that message and code,
            // discarding any albums already parsed; error_code 0 counts as success.
            if (errorCode != 0) {
                throw new OdnoklasnikiResponseException(errorMessage, errorCode);
            }

            return new Result(albums, nextPageAnchor, hasMore);
        }
    };

    /**
     * Holds one page for AlbumsLoader; nextPageAnchor is null when the reply omits pagingAnchor.
     */
    public static class Result {
        Result(List<OdnoklasnikiAlbum> albums, String nextPageAnchor, boolean hasMore) {
            this.albums = albums;
            this.nextPageAnchor = nextPageAnchor;
            this.hasMore = hasMore;
        }
        public final List<OdnoklasnikiAlbum> albums;
        public final String nextPageAnchor;
        public boolean hasMore;
    }

}
