/*
 * Stores user-chosen labels for launcher activities in a SQLite database, keyed by the pair of
 * activity name and package name. Callers must call open, which builds the helper and a writable
 * handle, before any query or update, and must call close afterwards. setLabel decides between
 * insert and update by first looking up the pair with queryLabel. deletePackage removes every
 * label of a package at once.
 */
package personal.jhjeong.app.appfolderlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationGroupNamingSQLiteAdapter {

	public static final String DB_NAME = "naming";
	public static final String TABLE_NAME = "naming";

	public static final String META_TABLE_NAME = "android_metadata";

	public static final String KEY_ID = "_id";
	public static final String KEY_LABEL = "label";
	public static final String KEY_ACTIVITY = "activity";
	public static final String KEY_PACKAGE = "package";

	static final String TAG = "ApplicationGroupNamingSQLiteAdapter";

	/**
	 * Raising this version makes onUpgrade drop and recreate the naming table, losing all stored
	 * labels.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String META_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + META_TABLE_NAME + " (locale TEXT DEFAULT 'en_US')";
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID
			+ " integer primary key autoincrement, " 
			+ KEY_LABEL + " text, "
			+ KEY_ACTIVITY + " text, " 
			+ KEY_PACKAGE + " text);";

	private final Context mContext;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The metadata table with its default locale is created only here; onUpgrade leaves it
			// alone.
			db.execSQL(META_TABLE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			db.execSQL(DATABASE_CREATE);
			
		}
	}

	public ApplicationGroupNamingSQLiteAdapter(Context ctx) {
		mContext = ctx;
	}

	public ApplicationGroupNamingSQLiteAdapter open() throws SQLException {
			mDbHelper = new DatabaseHelper(mContext);
			// mDb stays null until this runs, so every query and update depends on open being
			// called first.
			mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		// Closing the helper closes the database obtained in open; open must be called again
		// before further use.
		mDbHelper.close();
	}

	public long setLabel(String label, String packageName, String activityName) {
		long result;
		ContentValues args = new ContentValues();
		
		String name = queryLabel(packageName, activityName);
		if (null == name) {
			// INSERT
			args.put(KEY_LABEL, label);
			args.put(KEY_ACTIVITY, activityName);
			args.put(KEY_PACKAGE, packageName);
			result = mDb.insert(TABLE_NAME, null, args);
		} else {
			// UPDATE
			result = updateLabel(label, packageName, activityName);
		}
		// The result means different things per branch: the new row id after an insert (-1 on
		// failure), or the count of rows changed after an update.
		return result;
	}
	
	public String queryLabel(String packageName, String activityName) throws SQLException {
		// String.valueOf turns a null name into the literal text "null", which is then matched
		// like any other value instead of throwing.
		Cursor cursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID, KEY_LABEL, KEY_ACTIVITY, KEY_PACKAGE },
				KEY_ACTIVITY+"=? AND "+KEY_PACKAGE+"=?",
				new String[] { String.valueOf(activityName), String.valueOf(packageName) }, null, null, null, null);
		String label = null;
		if (null != cursor) {
			cursor.moveToFirst();
			// Only the first matching row is read; a missing row leaves the result null.
			if (cursor.getCount() > 0)
				label = cursor.getString(1);
			cursor.close();
		}
		return label;
	}
	
	public int updateLabel(String label, String packageName, String activityName) {
		ContentValues args = new ContentValues();
		args.put(KEY_LABEL, label);
		return mDb.update(TABLE_NAME, args, KEY_ACTIVITY+"=? AND "+KEY_PACKAGE+"=?",
				new String[] { String.valueOf(activityName), String.valueOf(packageName) });
	}

	public void deletePackage(String packageName) {
		// Removes the label of every activity stored for the package.
		mDb.delete(TABLE_NAME, KEY_PACKAGE + "=?", new String[] { String.valueOf(packageName) });
	}

	public int deleteAll() {
		return mDb.delete(TABLE_NAME, null, null);
	}

}
