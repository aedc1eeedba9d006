/*
 * Applies a watermark patch to stored decorations. getWatermarkPatch reads the raw "patch"
 * resource into a map from decoration id to watermark id and position; updateWatermarks then loads
 * filters, frames and hearts and writes the patched values for each matching id in one
 * transaction.
 */
package mobi.fenririx.mobile.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;

public class UpdateHelper {

	/**
	 * All updates commit together: an exception before setTransactionSuccessful makes
	 * endTransaction roll back every row written so far.
	 */
	public static void updateWatermarks(Context context) {
		Log.logTimeStart();
		Map<Integer, Pair<Integer, Integer>> watermarkPatch = getWatermarkPatch(context); 
		
		SQLiteDatabase db = CommonApp.Util.getCommonApp(context).getDb();
		Decorations decorations = new Decorations(db);
		List<CardDecoration> decors = new ArrayList<CardDecoration>();
		decors.addAll(decorations.getFilters().values());
		decors.addAll(decorations.getFrames().values());
		decors.addAll(decorations.getHearts().values());

		try {
			db.beginTransaction();

			for (CardDecoration decor : decors) {
				// Decorations without an entry are left as they are, and entries for ids not
				// loaded here are ignored.
				Pair<Integer, Integer> watermark = watermarkPatch.get(decor.id);
				if (watermark != null) {
					decor.watermarkId = watermark.first;
					decor.watermarkPos = watermark.second;
					ContentValues values = new ContentValues();
					values.put("watermark_id", decor.watermarkId);
					values.put("watermark_position", decor.watermarkPos);
					db.update("decorations", values, "_id=?", new String[] { Integer.toString(decor.id) });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	Log.logTimeEnd("updateWatermarks");
	}

	/**
	 * Each line is "id;watermarkId;watermarkPos", so "12;3;1" maps 12 to (3, 1), and a later line
	 * with the same id wins. An IOException ends reading and keeps what was parsed; a malformed
	 * line throws and propagates.
	 */
	private static Map<Integer, Pair<Integer, Integer>> getWatermarkPatch(Context context) {
		HashMap<Integer, Pair<Integer, Integer>> result = new HashMap<Integer, Pair<Integer, Integer>>();
		
		InputStream input = context.getResources().openRawResource(R.raw.patch);
		BufferedReader br = new BufferedReader(new InputStreamReader(input));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] split = line.split(";");
				int id = Integer.parseInt(split[0]);
				int watermarkId = Integer.parseInt(split[1]);
				int watermarkPos = Integer.parseInt(split[2]);
				result.put(id, new Pair<Integer, Integer>(watermarkId, watermarkPos));
			}
		} catch (IOException e) {
		}
		Utils.closeSilently(br);
		
		return result;
	}

	
	
	
}
