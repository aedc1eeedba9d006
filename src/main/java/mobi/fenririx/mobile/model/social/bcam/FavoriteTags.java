/*
 * Keeps the user's followed tags in a private SharedPreferences file as one comma-separated string
 * and refreshes that cache from the server. requestUpdate starts GetFavoriteTags, and on success
 * its callback stores the result and posts a TagsUpdated message, while updateFollowing edits the
 * cached list locally. getInstance creates a new object on each call, so the single-fetch guard
 * applies only to that one instance.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;

public final class FavoriteTags {
	private static final String SETTINGS_FILE_NAME = "model_social_bcam_favorite_tags";
	private static final String TAGS_KEY_CSV = "tags_csv";

	// ----------------------------------------------------------------------------
	public GetFavoriteTags getFavoriteTags;
	private final Context context;

	public static FavoriteTags getInstance(Context context) {
		return new FavoriteTags(context);
	}

	/**
	 * Null means nothing was ever saved; an empty saved string gives an empty list, and "a,b"
	 * gives [a, b]. The list from Arrays.asList cannot change size.
	 */
	public List<String> loadCached() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		String tagsCsv = sharedPreferences.getString(TAGS_KEY_CSV, null);
		return tagsCsv != null ? (tagsCsv.isEmpty() ? Arrays.<String>asList() : Arrays.asList(tagsCsv.split(","))) : null;
	}

	public void saveToCache(List<String> tags) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String tagsString = listToCsv(tags, ',');
		editor.putString(TAGS_KEY_CSV, tagsString);
		editor.apply();
	}

	/**
	 * Writes only when the state actually changes. Going through a HashSet drops duplicates and
	 * does not keep the cached order.
	 */
	public void updateFollowing(String tag, boolean newFollowingState) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		List<String> tags = loadCached();
		boolean previousFollowingState = tags != null && tags.contains(tag);

		if (previousFollowingState != newFollowingState) {
			Set<String> newTagsSet = new HashSet<String>();
			if (tags != null) {
				newTagsSet.addAll(tags);
			}
			if (newFollowingState) {
				newTagsSet.add(tag);
			} else {
				newTagsSet.remove(tag);
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			List<String> newTags = new ArrayList<String>();
			newTags.addAll(newTagsSet);
			String newTagsString = listToCsv(newTags, ',');
			editor.putString(TAGS_KEY_CSV, newTagsString);
			editor.apply();
		}
	}

	public void requestUpdate() {
		if (getFavoriteTags == null) {
			getFavoriteTags = new GetFavoriteTags();
			getFavoriteTags.execute(getFavoriteTagsCallback);
		}
	}

	// ----------------------------------------------------------------------------
	private final CallbackAsyncTask.Callback<List<String>> getFavoriteTagsCallback = new CallbackAsyncTask.Callback<List<String>>() {
		@Override
		public void onFinish(final CallbackAsyncTask<List<String>> task, final List<String> result, final Throwable throwable) {
			// A failed fetch is only logged and the cache keeps its old value.
			if (throwable == null) {
				saveToCache(result);
				new TagsUpdated(result).post();
			}
			else {
				Log.e(throwable);
			}
		}
	};

	// ----------------------------------------------------------------------------
	private FavoriteTags(Context context) {
		// Stores the application context, so the caller's Activity is not held.
		this.context = context.getApplicationContext();
	}

	// ----------------------------------------------------------------------------
	public static class TagsUpdated extends Message {
		public final List<String> newTags;

		private TagsUpdated(List<String> newTags) {
			this.newTags = newTags;
		}
	}

	// ----------------------------------------------------------------------------
	private static String listToCsv(List<String> listOfStrings, char separator) {
		// ["a","b","c"] becomes "a,b,c"; an empty list becomes "", which loadCached reads back as
		// an empty list.
		StringBuilder sb = new StringBuilder();

		// separator after all but last
		for (int i = 0; i < listOfStrings.size(); i++) {
			sb.append(listOfStrings.get(i));
			if (i != listOfStrings.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}
}
