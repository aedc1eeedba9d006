/*
 * Background service that refreshes the achievement catalog from the server. Each start runs at
 * most one UpdateAchievementsTask. When the task ends, the downloaded version is compared with the
 * one saved in SharedPreferences. If it is newer, the list is persisted, the new version is
 * recorded, the shared cache is invalidated and AchievementsUpdated is posted. The service stops
 * itself after every outcome.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;

public class UpdateAchievementsServce extends Service {
    private static final String PREFERENCES = "mobi.fenririx.mobile.ui.achievements.UpdateAchievementsServce";
    private static final String VERSION = "version";

    private UpdateAchievementsTask updateAchievementsTask;
    /**
     * Clearing the task reference first lets a later start launch a new download.
     */
    private CallbackAsyncTask.Callback<UpdateAchievementsTask.Result> updateAchievementsTaskCallback = new CallbackAsyncTask.Callback<UpdateAchievementsTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<UpdateAchievementsTask.Result> task, UpdateAchievementsTask.Result result, Throwable error) {
            updateAchievementsTask = null;

            if (error == null) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
                // The default is INITIAL_VERSION, 0. For example, with 3 stored, a download with
                // version 4 is saved, while 3 or less is ignored.
                int oldVersion = preferences.getInt(VERSION, Achievements.INITIAL_VERSION);
                int newVersion = result.version;

                if (newVersion > oldVersion) {
                    try {
                        ArrayList<Achievement> achievements = new ArrayList<Achievement>(result.achievements);
                        Achievements.persist(UpdateAchievementsServce.this, achievements);
                        // The version is saved only after persist succeeds, so a failed write is
                        // retried on a later start.
                        preferences.edit().putInt(VERSION, newVersion).commit();

                        Achievements achievementsInstance = Achievements.getWeaklyReferencedInstance(getApplicationContext());
                        // Without this the shared cache would keep returning the old list instead
                        // of reading the new file.
                        achievementsInstance.notifyCacheDepricated();

                        new AchievementsUpdated(result.achievements).post();
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
            } else {
                Log.e(error);
            }

            // Runs on every outcome, so the service does not stay running after a failure.
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start requests while a download is running do not start a second one.
        if (updateAchievementsTask == null) {
            updateAchievementsTask = new UpdateAchievementsTask();
            updateAchievementsTask.execute(updateAchievementsTaskCallback);
        }

        // START_NOT_STICKY means the system does not restart the service if it is killed
        // mid-download.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning null means the service only supports being started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
