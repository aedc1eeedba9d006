/*
 * Holds one photo-of-the-day entry read straight from the JSON stream. The constructor expects the
 * parser to be on the entry's START_OBJECT and consumes tokens through its matching END_OBJECT,
 * skipping unknown fields together with their children. card stays null when the entry has none.
 */
package mobi.fenririx.mobile.ui.potd;

import java.io.IOException;
import java.io.Serializable;

import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PotdItem implements Serializable {
	
	public BCCard card;
	public long id;
	public int position;
	
	public PotdItem(JsonParser jp) throws IOException {
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if ("id".equals(fieldName)) {
				this.id = jp.getLongValue();
			} else if ("position".equals(fieldName)) {
				this.position = jp.getIntValue();
			}  else if ("card".equals(fieldName)) {
				this.card = new BCCard(jp);
			} else {
				// skip unexpected field
				jp.skipChildren();
			}
		}
	}
}
