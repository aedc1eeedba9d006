/*
 * Builds a game entry from a JSON object: the constructor reads values until the object closes,
 * filling id, position and the nested card, and skips other fields with their contents. The parser
 * must already be inside the object.
 */
package mobi.fenririx.mobile.ui.game_of_likes;

import java.io.IOException;
import java.io.Serializable;

import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GameItem implements Serializable {
    public long id;
    public int position;
    public BCCard feedItem;
    
    public GameItem() {
    }
    
    public GameItem(JsonParser p) throws IOException {
        // nextValue steps past field names, so the current name belongs to the value just read.
        while (p.nextValue() != JsonToken.END_OBJECT) {
            final String name = p.getCurrentName();
           
            if ("id".equals(name)) {
                id = p.getLongValue();
            } else if ("position".equals(name)) {
                position = p.getIntValue();
            } else if ("card".equals(name)) {
                feedItem = new BCCard(p);
            } else {
                p.skipChildren();
            }
        }
    }
}
