package mobi.fenririx.mobile.model.card;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * The description that a saved picture carries in the phone's gallery: a JSON object such as
 * {"tags":"sea,sun"}, which the gallery's tag view reads back.
 */
public class Tags {

    /** Leaves out the fields that are null. */
    public static String serializeDescription(String tags, String caption) {
        StringWriter out = new StringWriter();
        try {
            JsonGenerator generator = new JsonFactory().createJsonGenerator(out);
            generator.writeStartObject();
            if (tags != null) {
                generator.writeStringField("tags", tags);
            }
            if (caption != null) {
                generator.writeStringField("caption", caption);
            }
            generator.writeEndObject();
            generator.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
