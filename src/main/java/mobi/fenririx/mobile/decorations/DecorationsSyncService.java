/*
 * Fills the decorations table and keeps it current against the server. onCreate installs the
 * bundled JSON resource when the table is empty. Each onStartCommand, unless a sync is already
 * running, starts a SyncTask that asks the server from the stored version, or from 0 when MODE is
 * "restore". The task downloads the pictures to files, saves the rows through Decorations and only
 * then stores the new version. The running and failed flags are set by onStartCommand and its
 * callback, read through the Binder, and each change is announced with DecorationsUpdated.
 */
package mobi.fenririx.mobile.decorations;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;

/**
 * Keeps the decorations table filled: on creation it installs the bundled decorations into an empty
 * table; each start fetches from the server the decorations newer than the stored version (all of them
 * with MODE "restore"), downloads their pictures and stores them. DecorationsUpdated tells the screens.
 */
public class DecorationsSyncService extends Service {
    /**
     * SyncTask appends the requested version: the stored one, or 0 in restore mode.
     */
    public static final String URL = "http://service.example/api/v4/decorations?version=";

    /**
     * Shared by every instance and by getVersion; it stays null until updatePrefFileName runs,
     * which getVersion does on its first use.
     */
    private static String prefFileName;

    /** Tells that the decorations table changed or a sync ended. */
    public static class DecorationsUpdated extends Message {
    }

    /**
     * Lets a bound component read the sync state that onStartCommand and its callback set.
     */
    public class Binder extends android.os.Binder {
        public boolean isRunning() {
            return running;
        }

        /** Whether the last sync failed. */
        public boolean isFailed() {
            return failed;
        }
    }

    private final Binder binder = new Binder();
    /**
     * Set when a sync starts and cleared in its callback; while it is set, further start commands
     * begin no second task.
     */
    private boolean running;
    /**
     * True only when the last task ended with a throwable; a sync that found nothing new still
     * counts as success.
     */
    private boolean failed;
    private Decorations decorations;

    /** The stored version lives in a preferences file of this app version, so an update syncs afresh. */
    public static void updatePrefFileName(Context context) {
        // If the package info can't be read, the file name falls back to version code 0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
        }
        prefFileName = "decorations_sync_" + versionCode;
    }

    /**
     * Reads the stored version, 0 when none was saved in this app version's file, and sets the
     * file name first if no earlier call has.
     */
    static int getVersion(Context context) {
        if (prefFileName == null) {
            updatePrefFileName(context);
        }
        return context.getSharedPreferences(prefFileName, MODE_PRIVATE).getInt("version", 0);
    }

    /**
     * Relies on prefFileName being set already; the getVersion call in onCreate does that before
     * any SyncTask can run.
     */
    private void setVersion(int version) {
        getSharedPreferences(prefFileName, MODE_PRIVATE).edit().putInt("version", version).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called for its side effect of setting prefFileName, which setVersion needs later.
        getVersion(this);
        decorations = new Decorations(CommonApp.Util.getCommonApp(this).getDb());
        // Only an empty table gets the bundled decorations, so a later create keeps what a sync
        // stored; setVersion is not called, so the stored version stays as it was.
        if (decorations.isEmpty()) {
            try {
                InputStream in = getResources().openRawResource(R.raw.decorations);
                try {
                    // The bundled resource has the same layout as the server's answer, and its
                    // version field is not used here.
                    decorations.save(parse(new JsonFactory().createJsonParser(in)).decorations);
                } finally {
                    in.close();
                }
                // Posted only after the save; an IOException while reading or parsing is logged
                // and nothing is posted.
                new DecorationsUpdated().post();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (!running) {
            running = true;
            failed = false;
            // Announces the start so screens can show the running state before any network work
            // begins.
            new DecorationsUpdated().post();
            // A null intent counts as a normal sync; restore asks from version 0 so every
            // decoration is fetched again.
            boolean restore = intent != null && "restore".equals(intent.getStringExtra("MODE"));
            new SyncTask(restore ? 0 : getVersion(this)).execute(new CallbackAsyncTask.Callback<Boolean>() {
                @Override
                public void onFinish(CallbackAsyncTask<Boolean> task, Boolean result, Throwable throwable) {
                    // Runs when the task ends either way: clears running, records failure only for
                    // a throwable, posts DecorationsUpdated and stops the service for this start
                    // id.
                    running = false;
                    failed = throwable != null;
                    if (throwable != null) {
                        Log.e(throwable);
                    }
                    new DecorationsUpdated().post();
                    stopSelf(startId);
                }
            });
        }
        // The system does not recreate the service after killing it; the next start command begins
        // a new sync.
        return START_NOT_STICKY;
    }

    /**
     * Parsed answer; version stays 0 if the field is absent.
     */
    private static class Response {
        int version;
        final List<CardDecoration> decorations = new ArrayList<CardDecoration>();
    }

    private class SyncTask extends CallbackAsyncTask<Boolean> {
        private final int version;

        SyncTask(int version) {
            this.version = version;
        }

        @Override
        protected Boolean doTask() throws Exception {
            final HttpClient client = CommonApp.Util.getCommonApp(DecorationsSyncService.this).getDefaultHttpClient();
            File folder = new File(getFilesDir(), "decorations");
            // Fetches the JSON answer and parses it with the same parse method used for the
            // bundled resource.
            Response response = client.execute(URL + version, new JsonResponseHandler<Response>(
                    new JsonResponseHandler.Parser<Response>() {
                        @Override
                        public Response parse(JsonParser parser) throws IOException {
                            return DecorationsSyncService.parse(parser);
                        }
                    }));
            // An empty list leaves the table and the stored version untouched, so the next sync
            // asks from the same version again.
            if (response.decorations.isEmpty()) {
                return false;
            }
            // Pictures are fetched before saving so the rows keep local file paths; a failed
            // download throws, and then nothing of this answer is saved and the version does not
            // move on.
            for (CardDecoration decoration : response.decorations) {
                decoration.image = download(client, decoration.image, folder);
                decoration.bottomImage = download(client, decoration.bottomImage, folder);
            }
            decorations.save(response.decorations);
            // Stored only after the save succeeded.
            setVersion(response.version);
            return true;
        }
    }

    /** Saves a picture given by URL into the folder and gives its path; other references stay. */
    private static String download(HttpClient client, String reference, File folder) throws IOException {
        // Null and references not starting with "http" are kept as they are.
        if (reference == null || !reference.startsWith("http")) {
            return reference;
        }
        // The name comes from the URL's hash code, so the same URL always maps to the same file;
        // e.g. a hash code of 255 gives "ff.png".
        File file = new File(folder, Integer.toHexString(reference.hashCode()) + ".png");
        // Deleting first lets the existence check below tell whether this download wrote the file.
        file.delete();
        client.execute(reference, new FileResult(file));
        if (!file.exists()) {
            throw new IOException("Not downloaded: " + reference);
        }
        return file.getPath();
    }

    /** {"version": n, "decorations": [{"id", "type", "name", "image", ...}]}; other fields are skipped. */
    private static Response parse(JsonParser parser) throws IOException {
        Response response = new Response();
        // Steps onto the opening brace of the root object.
        parser.nextToken();
        // Each turn reads one field name, moves to its value and consumes it; the loop ends at the
        // root's closing brace.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String field = parser.getCurrentName();
            parser.nextToken();
            if ("version".equals(field)) {
                response.version = parser.getIntValue();
            } else if ("decorations".equals(field)) {
                // Reads array elements until END_ARRAY; each parseDecoration call consumes one
                // object up to its closing brace.
                while (parser.nextToken() == JsonToken.START_OBJECT) {
                    response.decorations.add(parseDecoration(parser));
                }
            } else {
                // Skips the nested object or array of an unknown field; a scalar value was already
                // consumed by nextToken.
                parser.skipChildren();
            }
        }
        return response;
    }

    private static CardDecoration parseDecoration(JsonParser parser) throws IOException {
        // Values are collected first because the type, which picks the subclass, may come after
        // other fields.
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            names.add(parser.getCurrentName());
            JsonToken token = parser.nextToken();
            // Numbers and booleans are kept as their text and parsed below; JSON null becomes
            // null.
            values.add(token == JsonToken.VALUE_NULL ? null : parser.getText());
        }
        // Without a "type" field indexOf gives -1 and the lookup throws IndexOutOfBoundsException.
        CardDecoration decoration = CardDecoration.create(Integer.parseInt(values.get(names.indexOf("type"))));
        for (int i = 0; i < names.size(); i++) {
            String value = values.get(i);
            String name = names.get(i);
            // Unknown names are ignored; a null value for a numeric field makes parseInt throw
            // NumberFormatException.
            if ("id".equals(name)) {
                decoration.id = Integer.parseInt(value);
            } else if ("type".equals(name)) {
                decoration.type = Integer.parseInt(value);
            } else if ("name".equals(name)) {
                decoration.name = value;
            } else if ("image".equals(name)) {
                decoration.image = value;
            } else if ("bottom_image".equals(name)) {
                decoration.bottomImage = value;
            } else if ("params".equals(name)) {
                decoration.params = value;
            } else if ("group".equals(name)) {
                decoration.group = value;
            } else if ("log_in_to_unlock".equals(name)) {
                // parseBoolean gives true only for "true" in any letter case, so null or other
                // text gives false.
                decoration.logInToUnlock = Boolean.parseBoolean(value);
            } else if ("watermark_id".equals(name)) {
                decoration.watermarkId = Integer.parseInt(value);
            } else if ("watermark_position".equals(name)) {
                decoration.watermarkPos = Integer.parseInt(value);
            } else if ("sort_order".equals(name)) {
                decoration.sortOrder = Integer.parseInt(value);
            }
        }
        return decoration;
    }
}
