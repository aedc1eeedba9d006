/*
 * Sends an Achievement and its Badge list through Java object streams and checks that every field
 * reads back as set. The checks include a badge description that was never set and an achievement
 * without badges. The plain Android Application is configured, so Robolectric does not start App
 * and no NewStart rule is needed.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The achievements catalogue is cached on disk as Externalizable objects: it must read back as written. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AchievementTest {

    /**
     * try-with-resources closes the output stream before its bytes are read. Closing flushes the
     * ObjectOutputStream's buffered block data, without which toByteArray could return an
     * incomplete stream.
     */
    private static Achievement roundTrip(Achievement achievement) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(achievement);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Achievement) in.readObject();
        }
    }

    @Test
    public void achievementWithBadgesReadsBackAsWritten() throws Exception {
        Badge badge = new Badge();
        badge.level = 2;
        badge.title = "Liker";
        badge.badgeLargeInactive = "http://photos.example/badge.png";
        Achievement achievement = new Achievement();
        achievement.id = 7;
        achievement.type = "likes";
        achievement.levels = 3;
        // DISPLAY_MODE_SINGLE is asserted below to read back as the string "single".
        achievement.displayMode = Achievement.DISPLAY_MODE_SINGLE;
        achievement.badges = Arrays.asList(badge);
        achievement.sortOrder = 4;

        Achievement read = roundTrip(achievement);

        assertEquals(7, read.id);
        assertEquals("likes", read.type);
        assertEquals(3, read.levels);
        assertEquals("single", read.displayMode);
        assertEquals(4, read.sortOrder);
        assertEquals(1, read.badges.size());
        assertEquals(2, read.badges.get(0).level);
        assertEquals("Liker", read.badges.get(0).title);
        // The description was never set, so this shows that a null string field is written and
        // read back as null rather than as an empty string.
        assertNull(read.badges.get(0).description);
        assertEquals("http://photos.example/badge.png", read.badges.get(0).badgeLargeInactive);
    }

    @Test
    public void achievementWithoutBadgesKeepsNone() throws Exception {
        Achievement achievement = new Achievement();
        achievement.type = "follows";
        // An achievement whose badges list was never set reads back with null badges, not with an
        // empty list.
        assertNull(roundTrip(achievement).badges);
    }
}
