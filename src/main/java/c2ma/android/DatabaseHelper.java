/*
 * Wraps SQLiteOpenHelper around the fixed file rms.db. The caller supplies the create and drop
 * statements; onCreate runs the create statement on a fresh file, and any upgrade drops the table
 * and creates it again.
 */
package c2ma.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the one database file that holds every record store, creating its table with the SQL the
 * caller gives and dropping and recreating it when the version changes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final String createSql;
	private final String dropSql;

	public DatabaseHelper(Context context, int version, String createSql, String dropSql) {
		super(context, "rms.db", null, version);
		this.createSql = createSql;
		this.dropSql = dropSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no rows: every stored record is lost once the version number rises.
		db.execSQL(dropSql);
		onCreate(db);
	}
}
