/*
 * Background task that downloads a URL as text and streams it through Jackson, building a
 * FacebookComment for each object in the top-level "data" array. A top-level "error" field aborts
 * the task by throwing the FacebookError parsed from the same text. The result list is empty when
 * no comments or no "data" field are present.
 */
package mobi.fenririx.mobile.ui.feed;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.facebook.FacebookComment;
import mobi.fenririx.mobile.model.social.facebook.FacebookError;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadCommentsTask extends CallbackAsyncTask<LoadCommentsTask.Result> {
    public static class Result {
        List<FacebookComment> commentsList;

        Result(List<FacebookComment> commentsList) {
            this.commentsList = commentsList;
        }
    }

    private String url;

    public LoadCommentsTask(String url) {
        this.url = url;
    }

    @Override
    protected Result doTask() throws Exception {
        String content = App.getHttpClient().execute(url, new StringResult());

        final JsonFactory jsonFactory = new JsonFactory();
        final JsonParser parser = jsonFactory.createJsonParser(content);

        List<FacebookComment> commentsList = new ArrayList<FacebookComment>();

        // Steps onto the root token so that nextValue below walks the root's fields.
        parser.nextToken();
        JsonToken token;
        // Stops at the end of the root object, or when input runs out and nextValue returns null.
        while ((token = parser.nextValue()) != JsonToken.END_OBJECT && token != null) {
            String fieldName = parser.getCurrentName();
            // Values without a field name, such as array elements at this level, are skipped.
            if (fieldName == null)
                continue;
            if (fieldName.equals("data")) {
                // Reads the "data" array until it ends; values other than objects are not turned
                // into comments.
                while (parser.nextValue() != JsonToken.END_ARRAY) {
                    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                        FacebookComment comment = new FacebookComment(parser);
                        commentsList.add(comment);
                    }
                }
            } else if (fieldName.equals("error")) {
                // The whole response text is parsed again to build the thrown error, which
                // discards any comments gathered so far.
                throw FacebookError.parseError(content);
            }
        }

        return new Result(commentsList);
    }
}
