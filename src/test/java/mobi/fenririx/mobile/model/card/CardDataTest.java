/*
 * Checks CardData's orientation arithmetic and that a card keeps its source Uri and effect through
 * Java serialization. Each test builds its own CardData. NewStart only resets the app's statics
 * around the test.
 */
package mobi.fenririx.mobile.model.card;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.fenririx.mobile.model.NewStart;

/** The card's orientation rules and its trip through serialization (intents, the upload queue). */
@RunWith(RobolectricTestRunner.class)
public class CardDataTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Test
    public void turnsAndMirrorsCompose() {
        CardData card = new CardData();
        // Worked trace of the asserted values: 90 degrees sets code 8, a rotate turns 8 into 3,
        // and a mirror turns 3 into 4. A second mirror and two more rotates end at 1. An
        // unsupported value such as 42 falls back to 1.
        card.setOrientation(90);
        assertEquals(8, card.getOrientation());
        card.rotate();
        assertEquals(3, card.getOrientation());
        card.mirror();
        assertEquals(4, card.getOrientation());
        card.mirror();
        card.rotate();
        card.rotate();
        assertEquals(1, card.getOrientation());
        card.setOrientation(42);
        assertEquals(1, card.getOrientation());
    }

    @Test
    public void serializationKeepsTheSource() throws Exception {
        CardData card = new CardData();
        card.source = Uri.parse("content://media/external/images/media/7");
        card.effect = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Android's Uri is Parcelable but not Serializable. The equal source after reading
        // therefore shows that CardData writes the Uri out and rebuilds it itself.
        new ObjectOutputStream(bytes).writeObject(card);
        CardData copy = (CardData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(card.source, copy.source);
        assertEquals(2, copy.effect);
    }
}
