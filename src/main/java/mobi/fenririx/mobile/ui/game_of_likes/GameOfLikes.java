/*
 * Stores game settings and counters in a private preferences file. Every setting read falls back
 * to a built-in default until server values are stored. getInstance returns a shared instance,
 * held weakly and bound to the application context. checkForUpdates starts a LoadGameParamsTask.
 * Its callback writes the received settings only when their version is newer than the stored one,
 * then posts PreferencesUpdated. isGameAvailable compares the built-in client version with the
 * stored minimum.
 */
package mobi.fenririx.mobile.ui.game_of_likes;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameParams;
import mobi.fenririx.mobile.ui.game_of_likes.game.LoadGameParamsTask;

public class GameOfLikes {
	
	/**
	 * Posted after server settings are stored, so listeners can re-read them.
	 */
	public static class PreferencesUpdated extends Message {
	}
	
	/**
	 * Also serves as the default stored version, so server settings are stored only when their
	 * version is above 4.
	 */
	private static final int CLIENT_GAME_VERSION = 4; 
	private static final String PREFERENCES_FILE_NAME = "game_params.prefs";
	private static final String COUNT = "count";
	private static final String VERSION = "version";
	private static final String MIN_VERSION = "min_version";
	private static final String LIKES_FROM_START = "likes_from_start";
	private static final int LIKES_FROM_START_DEFAULT = 15;
	private static final String LIKES_FROM_EDITOR = "likes_from_editor";
	private static final int LIKES_FROM_EDITOR_DEFAULT = 11;
	private static final String LIKES_FROM_START_ODDS = "likes_from_start_odds";
	private static final int LIKES_FROM_START_ODDS_DEFAULT = 4;
	private static final String TIMES_ODDS_GIVEN = "times_odds_given";
	private static final int TIMES_ODDS_GIVEN_DEFAULT = 2;
	private static final String GRID_REFRESH_INTERVAL = "grid_refresh_interval";
	private static final int GRID_REFRESH_INTERVAL_DEFAULT = 20;
    private static final String END_GAME_REACHED_COUNT = "end_game_reached_count";
	
	/**
	 * Weak, so the instance lives only while something else holds it; a fresh one is built after
	 * it has been collected.
	 */
	private static WeakReference<GameOfLikes> instanceHolder;
	
	private final Context context;
	private LoadGameParamsTask loadGameParamsTask;
	
	public static GameOfLikes getInstance(Context context) {
		GameOfLikes instance = null;
		if (instanceHolder!=null) {
			instance = instanceHolder.get();
		}
		if (instance==null) {
			instance = new GameOfLikes(context);
			instanceHolder = new WeakReference<GameOfLikes>(instance);
		}
		return instance;
	}
	
	public int getCount() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(COUNT, 0);
	}
	
	public void setCount(int count) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(COUNT, count);
		editor.apply();
	}
	
	/**
	 * Reads the stored count and writes it back plus one; counts are kept only in preferences,
	 * never in fields.
	 */
	public void incrementCount() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		int count = preferences.getInt(COUNT, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(COUNT, count+1);
		editor.apply();
	}
	
    public void decrementCount() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        int count = preferences.getInt(COUNT, 0);
        // Floors at zero, so decrementing 0 stores 0.
        count = Math.max(0, count-1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(COUNT, count);
        editor.apply();
    }
	
	public int getLikesFromStart() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(LIKES_FROM_START, LIKES_FROM_START_DEFAULT);
	}
	
	public int getLikesFromEditor() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(LIKES_FROM_EDITOR, LIKES_FROM_EDITOR_DEFAULT);
	}

	public int getLikesFromStartOdds() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(LIKES_FROM_START_ODDS, LIKES_FROM_START_ODDS_DEFAULT);
	}
	
	public int getGiveOddsThisManyTimes() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(TIMES_ODDS_GIVEN, TIMES_ODDS_GIVEN_DEFAULT);
	}
	
	public int getGridRefreshInterval() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(GRID_REFRESH_INTERVAL, GRID_REFRESH_INTERVAL_DEFAULT);
	}

	public int endGameReachedThisManyTimes() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(END_GAME_REACHED_COUNT, 0);
	}

	public void incrementEndGameReachedCount() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		int count = preferences.getInt(END_GAME_REACHED_COUNT, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(END_GAME_REACHED_COUNT, count+1);
		editor.apply();
	}
	
	public void checkForUpdates() {
		// Only one load runs at a time per instance; the callback clears the field so a later call
		// can start another.
		if (loadGameParamsTask==null) {
			loadGameParamsTask = new LoadGameParamsTask();
			loadGameParamsTask.execute(loadGameParamsTaskCallback);
		}
	}
	
	public boolean isGameAvailable() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// With no stored minimum the default of 1 applies and the game is available; a stored
		// minimum of 5 would make it unavailable.
		int minVersion = preferences.getInt(MIN_VERSION, 1);
		return (CLIENT_GAME_VERSION >= minVersion);
	}
	
	private GameOfLikes(Context _context) {
		// The application context keeps the shared instance from holding on to an activity.
		context = _context.getApplicationContext();
	}
	
	private CallbackAsyncTask.Callback<GameParams> loadGameParamsTaskCallback = new CallbackAsyncTask.Callback<GameParams>() {
		@Override
		public void onFinish(CallbackAsyncTask<GameParams> task, GameParams result, Throwable throwable) {
			// Cleared first so checkForUpdates can run again whatever the outcome.
			loadGameParamsTask = null;
			if (throwable==null) {
				SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
				int currentVersion = preferences.getInt(VERSION, CLIENT_GAME_VERSION);
				// Example: with nothing stored, currentVersion is 4, so a result version of 5
				// writes all seven values and a version of 4 writes nothing. The count and
				// end-game counter are never changed here.
				if (result.version > currentVersion) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(VERSION, result.version);
					editor.putInt(MIN_VERSION, result.minVersion);
					editor.putInt(LIKES_FROM_START, result.likesFromStart);
					editor.putInt(LIKES_FROM_EDITOR, result.likesFromEditor);
					editor.putInt(LIKES_FROM_START_ODDS, result.likesFromStartOdds);
					editor.putInt(TIMES_ODDS_GIVEN, result.timesOddsGiven);
					editor.putInt(GRID_REFRESH_INTERVAL, result.gridRefreshInterval);
					editor.apply();
					
					new PreferencesUpdated().post();
				}
			} else {
				// On failure nothing is stored and no message is posted.
				Log.e(throwable);
			}
		}
	};
}
