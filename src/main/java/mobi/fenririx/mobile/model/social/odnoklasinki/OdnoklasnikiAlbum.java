package mobi.fenririx.mobile.model.social.odnoklasinki;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An album of photos.getAlbums: {"aid", "title", "photos_count", "main_photo": {"id",
 * "pic128x128", ...}}; an album without main_photo has no cover.
 */
public class OdnoklasnikiAlbum {

	public String id;
	public String title;
	public int count;
	public String coverPhotoId;
	public String coverPhoto128x128;

	/** Expects the parser on the album's START_OBJECT and reads through its END_OBJECT. */
	public OdnoklasnikiAlbum(JsonParser parser) throws IOException {
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			if ("aid".equals(name)) {
				id = parser.getText();
			} else if ("title".equals(name)) {
				title = parser.getText();
			} else if ("photos_count".equals(name)) {
				count = parser.getIntValue();
			} else if ("main_photo".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextValue() != JsonToken.END_OBJECT) {
					if ("id".equals(parser.getCurrentName())) {
						coverPhotoId = parser.getText();
					} else if ("pic128x128".equals(parser.getCurrentName())) {
						coverPhoto128x128 = parser.getText();
					} else {
						parser.skipChildren();
					}
				}
			} else {
				parser.skipChildren();
			}
		}
	}
}
