/*
 * Provides the achievement catalog as one softly held shared instance. The list is loaded lazily
 * from a private file, falling back to the bundled achievements.json asset when no file exists
 * yet. The update service writes new data through persist and then calls notifyCacheDepricated, so
 * the next getAchievements reads the file again. Both sources produce the same Achievement
 * objects: the file through Java serialization and the asset through AchievementsParser.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public class Achievements {

    public static final String CACHE_FOLDER = "achievement_badges";
    static final int INITIAL_VERSION = 0;
    private static final String ACHIEVEMENTS_FILE_NAME = "achievements.dat";
    /**
     * A soft reference lets the whole cache be reclaimed under memory pressure; the next call then
     * builds a fresh instance that reads from disk again.
     */
    private static SoftReference<Achievements> selfHolder;

    private final Context context;
    private List<Achievement> cachedAchievements;

    /**
     * Reuses the live instance if the soft reference still holds one, otherwise creates and stores
     * a new one.
     */
    public static Achievements getWeaklyReferencedInstance(Context context) {
        Achievements instance;
        if (selfHolder != null) {
            instance = selfHolder.get();
        } else {
            instance = null;
        }

        if (instance == null) {
            // Only the application context is kept, so the cache does not hold an Activity alive.
            instance = new Achievements(context.getApplicationContext());
            selfHolder = new SoftReference<Achievements>(instance);
        }

        return instance;
    }

    /**
     * Loads on first use and keeps the list until it is invalidated. After an IOException it
     * caches an empty list, so callers get a list and no reload happens until
     * notifyCacheDepricated.
     */
    public List<Achievement> getAchievements() {
        if (cachedAchievements == null) {
            try {
                cachedAchievements = readAchievements(context);
            } catch (IOException e) {
                AssertDebug.fail();
                cachedAchievements = new ArrayList<Achievement>();
            }
        }

        return cachedAchievements;
    }

    /**
     * Only clears the in-memory list; the next getAchievements reads the file that persist wrote.
     */
    void notifyCacheDepricated() {
        this.cachedAchievements = null;
    }

    private Achievements(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * FileNotFoundException means persist has never run, so the bundled default list is used
     * instead.
     */
    private static List<Achievement> readAchievements(Context context) throws IOException {
        List<Achievement> result;

        try {
            FileInputStream fis = context.openFileInput(ACHIEVEMENTS_FILE_NAME);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fis);
                result = (List<Achievement>) objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            result = readDefaultAchievementList(context);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }

        return result;
    }

    /**
     * Replaces the private file in full. The stream is closed in finally even if serialization
     * throws.
     */
    static void persist(Context context, ArrayList<Achievement> achievements) throws IOException {
        FileOutputStream fos = context.openFileOutput(ACHIEVEMENTS_FILE_NAME, Context.MODE_PRIVATE);

        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(achievements);
            objectOutputStream.close();
        } finally {
            fos.close();
        }
    }

    /**
     * The result is whatever the parser stored, and it is null if the asset has no achievements
     * key.
     */
    private static List<Achievement> readDefaultAchievementList(Context context) throws IOException {
        List<Achievement> result;

        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open("achievements.json");

        try {
            JsonParser parser = new JsonFactory().createJsonParser(inputStream);
            AchievementsParser dataParser = new AchievementsParser();
            ResponseParserDefault<Void> parserDefault = new ResponseParserDefault<Void>(dataParser);
            parserDefault.parse(parser);

            result = dataParser.achievements;
        } finally {
            inputStream.close();
        }
        return result;
    }
}
