package mobi.fenririx.mobile.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The app database: its name, version and tables.
 * <ul>
 * <li>decorations: the effects, filters, frames and hearts of the editor, one row each (type tells
 * which; columns as CardDecoration reads them), with the watermark that the bundled patch
 * corrects.</li>
 * <li>queued_cards: the cards waiting for upload behind the content provider; status 9999 is a
 * failed upload, card and params are serialized objects.</li>
 * </ul>
 */
public class DbSpec {

	public static final String TABLE_DECORATIONS = "decorations";
	public static final String TABLE_QUEUED_CARDS = "queued_cards";

	private static final String[] TABLES = {
		"CREATE TABLE " + TABLE_DECORATIONS + " (_id INTEGER PRIMARY KEY, type INTEGER NOT NULL, name TEXT,"
				+ " image TEXT, bottom_image TEXT, log_in_to_unlock INTEGER NOT NULL DEFAULT 0,"
				+ " watermark_id INTEGER NOT NULL DEFAULT 0, watermark_position INTEGER NOT NULL DEFAULT 0,"
				+ " sort_order INTEGER NOT NULL DEFAULT 0, params TEXT, group_name TEXT)",
		"CREATE TABLE " + TABLE_QUEUED_CARDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER NOT NULL DEFAULT 0,"
				+ " card BLOB, params BLOB, request_id TEXT)",
	};

	public String getName() {
		return "valentine.db";
	}

	public int getVersion() {
		return 1;
	}

	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	/**
	 * Nothing older than version 1 exists, so an upgrade starts the tables afresh.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DECORATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUEUED_CARDS);
		onCreate(db);
	}
}
