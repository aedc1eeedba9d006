package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the "data" value of an API response. parse is called with the parser on the value's first
 * token (START_OBJECT or START_ARRAY) and must consume the value through its closing token.
 */
public interface DataParser<T> {

	T parse(JsonParser parser) throws IOException;
}
