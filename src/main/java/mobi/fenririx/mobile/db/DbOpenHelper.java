package mobi.fenririx.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that the spec describes, creating or upgrading its tables as needed.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	private final DbSpec spec;

	public DbOpenHelper(DbSpec spec, Context context) {
		super(context, spec.getName(), null, spec.getVersion());
		this.spec = spec;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		spec.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		spec.onUpgrade(db, oldVersion, newVersion);
	}
}
