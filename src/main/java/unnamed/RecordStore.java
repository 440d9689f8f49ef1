/*
 * Keeps a named store of byte records in one SQLite table, rms, where rows are told apart by store
 * name and a per-store record_id. Most operations open a fresh connection through openDatabase,
 * run one query with the name bound as a parameter, and close the connection in a finally block.
 * enumerateRecords instead leaves its connection open for the enumerator it returns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import c2ma.android.J2MEProxy;

import java.util.ArrayList;
import java.util.List;

public class RecordStore {

	private String name;
	private boolean writable;
	private List cache;

	private c2ma.android.DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor cursor;

	/**
	 * create and authmode are only logged. writable later decides whether openDatabase asks for a
	 * writable connection.
	 */
	private RecordStore(String name, boolean create, int authmode,
			boolean writable) {
		this.name = name;
		this.writable = writable;
		this.cache = new ArrayList();
		this.writable = writable;
		Log.v("new RecordScore()", name);
		Log.v("new RecordScore()", "create: " + create);
		Log.v("new RecordScore()", "authmode: " + authmode);
		Log.v("new RecordScore()", "writable: " + writable);
	}

	public static RecordStore open(String recordStoreName,
			boolean createIfNotExist) {
		// Opens with authmode 1 and writable access.
		return openWithMode(recordStoreName, createIfNotExist,
				1, true);
	}

	public static RecordStore openWithMode(String recordStoreName,
			boolean createIfNotExist, int authmode, boolean writable) {

		return new RecordStore(recordStoreName, createIfNotExist, authmode,
				writable);
	}

	private void openDatabase() throws PlaybackException {
		// Any connection still open from an earlier call is closed before a new helper and
		// connection replace it.
		if (database != null && database.isOpen()) {
			database.close();
		}

		String sql = "create table rms (id integer primary key autoincrement,"
				+ "name text not null,"
				+ "record_id integer not null,"
				+ "data blob, size integer not null);";
		String undo = "drop table rms;";
		// The helper receives the rms schema, a drop statement and version 3.
		dbHelper = new c2ma.android.DatabaseHelper(J2MEProxy.context, 3,
				sql, undo);

		if (writable) {
			database = dbHelper.getWritableDatabase();
			if (database.isReadOnly())
				Log.w("RecordStore.checkDb()", "unable to create writable database");
		}
		else {
			database = dbHelper.getReadableDatabase();
		}

		// A missing or closed connection ends the call with PlaybackException.
		if (database == null || !database.isOpen()) {
			Log.w("RecordStore.checkDb()", "Record store not open");
			throw new PlaybackException();
		}
	}

	/**
	 * Needs the dbHelper and database set by openDatabase. The cursor is closed first, and all
	 * three fields are cleared.
	 */
	private void closeDatabase() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		dbHelper.close();
		database.close();

		database = null;
		dbHelper = null;
	}

	public int addRecord(byte[] data, int offset, int numBytes)
			throws SoundException, PlaybackException {
		int recordId;
		try {
			// The space check and getNextRecordId each open and close their own connection before
			// this method opens one for the insert.
			if (numBytes > getAvailableSpace()) {
				Log.w("RecordStore.addrecord()", "not enough free space to save");
				throw new SoundException();
			}
			recordId = getNextRecordId();
			this.openDatabase();
			ContentValues values = new ContentValues();

			// Only data[offset] through data[offset + numBytes - 1] is copied and stored, with
			// numBytes recorded as its size.
			byte[] byteArray = new byte[numBytes];
			System.arraycopy(data, offset, byteArray, 0, numBytes);
			values.put("name", name);
			values.put("record_id", recordId);
			values.put("data", byteArray);
			values.put("size", numBytes);

			Log.v("RecordStore.addrecord()", data + " [" + offset + ", " + numBytes + "] " + recordId);

			database.insert("rms", "", values);
		} finally {
			this.closeDatabase();
		}
		return recordId;
	}

	public RecordEnumeration enumerateRecords(
			RecordStoreHandle comparator, RecordFilter filter, boolean keepUpdated)
			throws PlaybackException {
		// make a db connection
		this.openDatabase();
		return new RecordEnumerator(this, comparator, filter, keepUpdated);
	}

	public void close() throws PlaybackException {
		// Opening first gives closeDatabase a helper and a connection to release.
		this.openDatabase();
		this.closeDatabase();
	}

	public void deleteRecord(int recordId) throws PlaybackException {
		try {
			this.openDatabase();
			// Deleting an id that is absent removes nothing and raises no error.
			database.execSQL("delete from rms where name = ? and record_id = "
					+ recordId, new Object[] { String.valueOf(name) });
		} finally {
			this.closeDatabase();
		}
	}

	public void setRecord(int recordId, byte[] newData, int offset,
			int numBytes) throws NoMoreRecordsException, SoundException, PlaybackException {
		try {
			if (numBytes > getAvailableSpace()) {
				throw new SoundException();
			}
			ContentValues values = new ContentValues();
			byte[] byteArray = new byte[numBytes];
			System.arraycopy(newData, offset, byteArray, 0, numBytes);
			values.put("data", byteArray);
			values.put("size", numBytes);
			values.put("name", name);
			values.put("record_id", recordId);

			Log.v("RecordStore.setRecord()", newData + " [" + offset + ", " + numBytes + "] " + recordId);

			this.openDatabase();
			int updated = database.update("rms", values,
					"name = ? and record_id = " + recordId,
					new String[] { String.valueOf(name) });
			// Zero updated rows means there is no such record, so setRecord never creates one.
			if (updated == 0) {
				throw new NoMoreRecordsException();
			}
		} finally {
			this.closeDatabase();
		}
	}

	public int getNumRecords() throws PlaybackException {
		try {
			this.openDatabase();
			Log.v("RecordStore.getNumRecords()", "get record count");
			// count(*) yields a single row that holds the number of records with this name.
			this.cursor = database
					.rawQuery("select count(*) from rms where name = ?",
							new String[] { String.valueOf(name) });

			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0;
			}
			int npos = cursor.getInt(0);
			Log.v("RecordStore.getNumRecords()", "total of " + npos + " records");
			return npos;
		} finally {
			this.closeDatabase();
		}
	}

	public byte[] getRecord(int recordId) throws NoMoreRecordsException,
			PlaybackException {

		try {
			Log.v("RecordStore.getRecord()", "record " + recordId);
			this.openDatabase();
			this.cursor = database
					.rawQuery("select data from rms " + "where name = ? and record_id = "
							+ recordId, new String[] { String.valueOf(name) });

			// move to the first entry in the result set
			if (!cursor.moveToFirst()) {
				// A record id that is absent for this name raises NoMoreRecordsException.
				Log.w("RecordStore.getRecord()", "InvalidRecordIDException " + recordId);
				throw new NoMoreRecordsException();
			}
			byte[] data = cursor.getBlob(0);

			Log.v("RecordStore.getRecord()", "record data " + data);
			return data;
		} finally {
			this.closeDatabase();
		}
	}

	public int getStorageSize() throws PlaybackException {
		int count = 0;
		try {
			this.openDatabase();
			this.cursor = database.rawQuery(
					"select size from rms where name = ?",
					new String[] { String.valueOf(name) });
			// Sums the size column over this store's rows. For example, records of 10 and 25 bytes
			// give 35, and no rows give 0.
			cursor.moveToFirst();
			int records = cursor.getCount();
			int rsize = 0;
			for (int i = 0; i < records; i++) {
				rsize += cursor.getInt(0);
				cursor.moveToNext();
			}
			count = rsize;
		} finally {
			this.closeDatabase();
		}
		return count;
	}

	public int getAvailableSpace() throws PlaybackException {
		int used = getStorageSize();
		this.openDatabase();
		// Free space is the database's maximum size minus this store's stored bytes, capped at
		// Integer.MAX_VALUE. For example, a 1,000,000-byte maximum with 35 bytes used leaves
		// 999,965.
		long free = database.getMaximumSize() - used;
		int free_int;
		if (free > Integer.MAX_VALUE) {
			free_int = Integer.MAX_VALUE;
		} else {
			this.closeDatabase();
			free_int = (int) free;
		}
		return free_int;
	}

	public int getNextRecordId() throws PlaybackException {
		try {
			this.openDatabase();
			this.cursor = database
					.rawQuery("select max(record_id) from rms where name = ?",
							new String[] { String.valueOf(name) });
			if (!cursor.moveToFirst())
				return 1;
			// The next id is one past the largest record_id for this name, so ids 1, 2 and 5 give
			// 6. Deleting the highest id lets that id be issued again.
			return cursor.getInt(0) + 1;
		} finally {
			this.closeDatabase();
		}
	}
}
