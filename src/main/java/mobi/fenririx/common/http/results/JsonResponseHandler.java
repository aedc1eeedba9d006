/*
 * Adapts a Parser to Apache's ResponseHandler: a shared JsonFactory makes a streaming JsonParser
 * over the body, the Parser reads it, and its result is returned from HttpClient.execute. The
 * status code is not checked, so error bodies reach the Parser too.
 */
package mobi.fenririx.common.http.results;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/** Hands the parser a JsonParser over the whole response body, before its first token. */
public class JsonResponseHandler<T> implements ResponseHandler<T> {

    public interface Parser<T> {
        T parse(JsonParser parser) throws IOException;
    }

    /**
     * A Jackson JsonFactory can be reused across threads, so one instance serves every handler.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final Parser<T> parser;

    public JsonResponseHandler(Parser<T> parser) {
        this.parser = parser;
    }

    public static <T> ResponseHandler<T> create(Parser<T> parser) {
        return new JsonResponseHandler<T>(parser);
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // A response with no body, such as a 204, throws with its status line instead of reaching
        // the Parser.
        if (entity == null) {
            throw new IOException("Empty response: " + response.getStatusLine());
        }
        InputStream in = entity.getContent();
        JsonParser jsonParser = JSON_FACTORY.createJsonParser(in);
        try {
            return parser.parse(jsonParser);
        } finally {
            // The parser and the stream are closed even when parse throws.
            jsonParser.close();
            in.close();
        }
    }
}
