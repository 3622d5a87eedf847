/*
 * Stores app folder data in a SQLite database named "folder", with one table of folder rows, one
 * linking widgets to folders, one of saved shortcuts and one of recent installs. Callers must call
 * open() before any query or update, and close() when done, because every method goes through the
 * database that open() obtains. In the folder table a row with a negative rank holds the folder's
 * own settings, and rows with rank zero or above are the apps inside it. Static helpers copy the
 * raw database file to and from the external storage root as a backup.
 */
package personal.jhjeong.app.appfolderlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class ApplicationGroupSQLiteAdapter {

	/**
	 * Columns of the mapping table; the "widget" column has the same name as KEY_WIDGET in the
	 * folder table.
	 */
	public static final String KEY_WIDGET_FROM = "widget"; // widget ID
	public static final String KEY_WIDGET_TO = "folder"; // folder ID
	public static final String KEY_TYPE = "ftype";
	public static final String TABLE_NAME2 = "mapping";
	public static final String KEY_OPEN = "open_style";
	public static final String KEY_BADGE = "badge";
	
	/**
	 * Shortcut rows keep the launch Intent as a URI string in KEY_INTENT and the icon as text.
	 */
	public static final String TABLE_NAME3 = "shortcut";
	public static final String KEY_INTENT = "intent";
	public static final String KEY_ICON = "icon";
	public static final String KEY_NAME = "name";
	
	/**
	 * History rows record label, package, activity and an install time in milliseconds, read
	 * newest first.
	 */
	public static final String TABLE_NAME4 = "history";
	public static final String KEY_DATE = "installtime";

	public static final String KEY_ID = "_id";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_ACTIVITY = "activity";
	public static final String KEY_LABEL = "label";
	public static final String KEY_DESC = "desc";
	public static final String KEY_RANK = "rank";
	public static final String KEY_WIDGET = "widget";
	public static final String KEY_OPT1 = "opt1";
	public static final String KEY_OPT2 = "opt2";

	/**
	 * The table, the database file and the mapping column KEY_WIDGET_TO all use the name "folder".
	 */
	public static final String TABLE_NAME = "folder";
	public static final String DB_NAME = "folder";

	/**
	 * Created with IF NOT EXISTS because the platform may already have made this table.
	 */
	private static final String META_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT DEFAULT 'en_US')";

	/**
	 * Column defaults: badge 1 and ftype 0 here, while the mapping table defaults ftype to 1.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + " "
			+ "(_id integer primary key autoincrement, "
			+ "widget integer, label text, desc text, icon integer, name text, activity text, package text, rank integer, opt1 integer, opt2 integer, badge integer default 1, ftype integer default 0);";
	
	private static final String DATABASE2_CREATE = "CREATE TABLE " + TABLE_NAME2 + " "
			+ "(_id integer primary key autoincrement, "
			+ "widget integer, folder integer, ftype integer default 1, badge integer default 1, open_style integer default 0);";


	private static final String DATABASE3_CREATE = "CREATE TABLE " + TABLE_NAME3 + " "
			+ "(_id integer primary key autoincrement, "
			+ "name text, package text, icon text, intent text);";

	private static final String DATABASE4_CREATE = "CREATE TABLE " + TABLE_NAME4 + " "
			+ "(_id integer primary key autoincrement, "
			+ "label text, package text, activity text, installtime integer);";
	
	public static final String META_TABLE_NAME = "android_metadata";

	/**
	 * Raising this makes DatabaseHelper.onUpgrade run on existing installs; each branch there is
	 * keyed to the old version.
	 */
	private static final int DATABASE_VERSION = 12;

	static final String TAG = "ApplicationGroupSQLiteAdapter";

	private final Context mContext;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	public ApplicationGroupSQLiteAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Opens a writable database, creating or upgrading it through DatabaseHelper; returns this so
	 * calls can be chained.
	 */
	public ApplicationGroupSQLiteAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Throws if open() was never called, since mDb is only set there.
	 */
	public boolean isOpen() {
		return mDb.isOpen();
	}

	/**
	 * Closing the helper also closes the database that mDb points to.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Inserts a folder settings row: rank -1 marks it as settings, badge starts at 1, and type,
	 * icon and options start at 0.
	 */
	public long newPackage(int widgetId, String label) {
		// Create a new package.
		return addPackage(widgetId, label, "", 0, "", "", "", -1, 0, 0, 1, 0);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert reports.
	 */
	public long addPackage(int widgetId, String label, String desc, int icon, String name,
			String activity, String packageName, int rank, int opt1, long opt2, int badge, int type) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGET, widgetId);
		initialValues.put(KEY_LABEL, label);
		initialValues.put(KEY_DESC, desc);
		initialValues.put(KEY_ICON, icon);
		
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_ACTIVITY, activity);
		initialValues.put(KEY_PACKAGE, packageName);
		initialValues.put(KEY_RANK, rank);
		initialValues.put(KEY_OPT1, opt1);
		initialValues.put(KEY_OPT2, opt2);
		initialValues.put(KEY_BADGE, badge);
		initialValues.put(KEY_TYPE, type);

		return mDb.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * The name is passed as a bound argument. A null name becomes the text "null", so it matches
	 * no SQL NULL.
	 */
	public int deletePackage(String packageName) {
		return mDb.delete(TABLE_NAME, KEY_PACKAGE + "=?", new String[] { String.valueOf(packageName) });
	}

	/**
	 * Removes every row of the widget, including its settings row.
	 */
	public int deleteGroup(int widgetId) {
		return mDb.delete(TABLE_NAME, KEY_WIDGET + "=" + widgetId, null);
	}

	/**
	 * The rank >= 0 filter keeps the settings row, so the folder stays but is emptied.
	 */
	public int deletePackages(int widgetId) {
		return mDb.delete(TABLE_NAME, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ ">=0", null);
	}
	
	/**
	 * Deletes any existing mapping rows for this widget before inserting, so the widget points at
	 * one folder. The new row takes the table defaults for badge (1) and open_style (0).
	 */
	public long makeLink(int id, int to, int type) {
		// Remove any existing link for this widget
		Cursor c = queryLink(id);
		if(c!=null) {
			c.close();
			removeLink(id);
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGET_FROM, id);
		initialValues.put(KEY_WIDGET_TO, to);
		initialValues.put(KEY_TYPE, type);
		return mDb.insert(TABLE_NAME2, null, initialValues);
	}

	/**
	 * Returns how many mapping rows were deleted for this widget.
	 */
	public int removeLink(int id) {
		return mDb.delete(TABLE_NAME2, KEY_WIDGET_FROM + "=" + id, null);
	}
	public int removeAllLinks() {
		return mDb.delete(TABLE_NAME2, null, null);
	}

	public Cursor queryLink(int id) {
		return mDb.query(true, TABLE_NAME2, new String[] { KEY_ID, KEY_WIDGET_FROM, KEY_WIDGET_TO, KEY_TYPE, KEY_BADGE, KEY_OPEN}, KEY_WIDGET_FROM
				+ "=" + id, null, null, null, null, null);
	}

	public Cursor queryLink() {
		return mDb.query(true, TABLE_NAME2, new String[] { KEY_ID, KEY_WIDGET_FROM, KEY_WIDGET_TO, KEY_TYPE, KEY_BADGE, KEY_OPEN}, null,
				null, null, null, null, null);
	}

	/**
	 * Looks a link up in reverse: every widget mapped to the given folder id.
	 */
	public Cursor queryLinkR(int to) {
		return mDb.query(true, TABLE_NAME2, new String[] { KEY_ID, KEY_WIDGET_FROM, KEY_WIDGET_TO, KEY_TYPE, KEY_BADGE, KEY_OPEN}, KEY_WIDGET_TO
				+ "=" + to, null, null, null, null, null);
	}

	/**
	 * Changes only the target folder; type, badge and open style are kept.
	 */
	public int updateLink(int id, int to) {
		ContentValues args = new ContentValues();
		args.put(KEY_WIDGET_TO, to);
		return mDb.update(TABLE_NAME2, args, KEY_WIDGET_FROM + "=" + id, null);
	}
	
	/**
	 * Returns only the settings rows (rank < 0) of one widget.
	 */
	public Cursor queryMeta(int widgetId) throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID,
				KEY_WIDGET, KEY_LABEL, KEY_DESC, KEY_ICON, KEY_NAME, KEY_ACTIVITY, KEY_PACKAGE,
				KEY_RANK, KEY_OPT1, KEY_OPT2, KEY_BADGE, KEY_TYPE}, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ "<0", null, null, null, KEY_RANK + " ASC", null);
		return mCursor;
	}

	/**
	 * Returns the settings rows of all widgets, in no set order.
	 */
	public Cursor queryMeta() throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID,
				KEY_WIDGET, KEY_LABEL, KEY_DESC, KEY_ICON, KEY_NAME, KEY_ACTIVITY, KEY_PACKAGE,
				KEY_RANK, KEY_OPT1, KEY_OPT2, KEY_BADGE, KEY_TYPE}, KEY_RANK
				+ "<0", null, null, null, null, null);
		return mCursor;
	}

	/**
	 * Returns the apps of one widget in their stored rank order, 0 first.
	 */
	public Cursor queryPackages(int widgetId) throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID,
				KEY_WIDGET, KEY_LABEL, KEY_DESC, KEY_ICON, KEY_NAME, KEY_ACTIVITY, KEY_PACKAGE,
				KEY_RANK, KEY_OPT1, KEY_OPT2, KEY_BADGE, KEY_TYPE}, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ ">=0", null, null, null, KEY_RANK + " ASC", null);
		return mCursor;
	}
	
	/**
	 * Returns the apps of all widgets, sorted by activity name rather than by rank.
	 */
	public Cursor queryPackages() throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID,
				KEY_WIDGET, KEY_LABEL, KEY_DESC, KEY_ICON, KEY_NAME, KEY_ACTIVITY, KEY_PACKAGE,
				KEY_RANK, KEY_OPT1, KEY_OPT2, KEY_BADGE, KEY_TYPE}, KEY_RANK
				+ ">=0", null, null, null, KEY_ACTIVITY + " ASC", null);
		return mCursor;
	}
	
	/**
	 * Returns all rows of the widget. Ordering by rank puts the negative-rank settings row before
	 * the apps.
	 */
	private Cursor queryGroup(int widgetId) throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_NAME, new String[] { KEY_ID,
				KEY_WIDGET, KEY_LABEL, KEY_DESC, KEY_ICON, KEY_NAME, KEY_ACTIVITY, KEY_PACKAGE,
				KEY_RANK, KEY_OPT1, KEY_OPT2, KEY_BADGE, KEY_TYPE}, KEY_WIDGET + "=" + widgetId , null, null, null, KEY_RANK + " ASC", null);
		return mCursor;
	}
	
	/**
	 * Label, desc, icon and type changes touch only the settings row, because of the rank < 0
	 * filter.
	 */
	public int updateLabel(int widgetId, String label) {
		ContentValues args = new ContentValues();
		args.put(KEY_LABEL, label);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ "<0", null);
	}

	public int updateDesc(int widgetId, String desc) {
		ContentValues args = new ContentValues();
		args.put(KEY_DESC, desc);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ "<0", null);
	}

	public int updateIcon(int widgetId, int icon) {
		ContentValues args = new ContentValues();
		args.put(KEY_ICON, icon);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ "<0", null);
	}

	/**
	 * Unlike the label update, opt1 is written to every row of the widget, apps included.
	 */
	public int updateSort(int widgetId, int opt1) {
		return updateOpt1(widgetId, opt1);
	}

	private int updateOpt1(int widgetId, int opt1) {
		ContentValues args = new ContentValues();
		args.put(KEY_OPT1, opt1);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId, null);
	}

	/**
	 * Stored in opt2 on every row of the widget, with no rank filter.
	 */
	public int updatePIN(int widgetId, long opt2) {
		return updateOpt2(widgetId, opt2);
	}

	private int updateOpt2(int widgetId, long opt2) {
		ContentValues args = new ContentValues();
		args.put(KEY_OPT2, opt2);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId, null);
	}
	
	/**
	 * Writes to the mapping table, not to the badge column of the folder table.
	 */
	public int updateBadge(int widgetId, int badge) {
		ContentValues args = new ContentValues();
		args.put(KEY_BADGE, badge);
		return mDb.update(TABLE_NAME2, args, KEY_WIDGET_FROM + "=" + widgetId, null);
	}

	/**
	 * Also writes to the mapping row of this widget.
	 */
	public int updateOpen(int widgetId, int open) {
		ContentValues args = new ContentValues();
		args.put(KEY_OPEN, open);
		return mDb.update(TABLE_NAME2, args, KEY_WIDGET_FROM + "=" + widgetId, null);
	}
	
	public int updateType(int widgetId, int type) {
		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		return mDb.update(TABLE_NAME, args, KEY_WIDGET + "=" + widgetId + " AND " + KEY_RANK
				+ "<0", null);
	}
	
	//Utilities
	public long addShortcut(long id, String name, String packageName, String icon, Intent in) {
		// The row id is given by the caller, so reusing an existing id makes the insert fail and
		// return -1.
		ContentValues initialValues = new ContentValues();
		// Flag 0 gives the plain intent URI form, to be parsed back into an Intent when read.
		String intent = in.toUri(0);
		initialValues.put(KEY_ID, id);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_PACKAGE, packageName);
		initialValues.put(KEY_ICON, icon);
		initialValues.put(KEY_INTENT, intent);
		return mDb.insert(TABLE_NAME3, null, initialValues);
	}
	
	public int removeShortcut(int id) {
		return mDb.delete(TABLE_NAME3, KEY_ID + "=" + id, null);
	}
	
	public Cursor queryShortcut(int id) {
		return mDb.query(true, TABLE_NAME3, new String[] { KEY_ID, KEY_NAME, KEY_PACKAGE, KEY_ICON, KEY_INTENT}, KEY_ID
				+ "=" + id, null, null, null, null, null);
	}
	public Cursor queryShortcuts() {
		return mDb.query(true, TABLE_NAME3, new String[] { KEY_ID, KEY_NAME, KEY_PACKAGE, KEY_ICON, KEY_INTENT}, null, null, null, null, null, null);
	}
	
	public long addRecent(String label, String packageName, String activityName, long installtime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LABEL, label);
		initialValues.put(KEY_PACKAGE, packageName);
		initialValues.put(KEY_ACTIVITY, activityName);
		initialValues.put(KEY_DATE, installtime);
		return mDb.insert(TABLE_NAME4, null, initialValues);
	}
	
	/**
	 * Sorted by install time descending, so the newest install comes first.
	 */
	public Cursor queryRecent() {
		return mDb.query(true, TABLE_NAME4, new String[] { KEY_ID, KEY_LABEL, KEY_PACKAGE, KEY_ACTIVITY, KEY_DATE}, null, null, null, null, KEY_DATE+" DESC", null);
	}
	
	public int removeRecent(String packageName) {
		return mDb.delete(TABLE_NAME4, KEY_PACKAGE + "=?", new String[] { String.valueOf(packageName) });
	}
	
	/**
	 * Deletes history older than three days before now. Example: at time 300000000 ms the cutoff
	 * is 40800000, so rows with smaller install times go.
	 */
	public int removeRecent() {
		long current = new Date().getTime();
		long three_days_date = current - 259200000l;	// 3 (day) * 24 (hour) * 60 (min) * 60 (sec) * 1000 (ms)
		return mDb.delete(TABLE_NAME4, KEY_DATE + "<" + three_days_date, null);
	}
		
	/**
	 * Follow the usual pattern: begin, do the work, mark it successful, then end. Changes are
	 * rolled back if endTransaction runs without setTransactionSuccessful.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}
	public void endTransaction() {
		mDb.endTransaction();
	}
	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}
	
	/**
	 * Copies the live database file to a file named "folder" at the external storage root,
	 * overwriting any earlier copy. Returns true only when the source exists and the copy
	 * finishes; any exception is printed and gives false.
	 */
	public static boolean exportTo(Context c){
        boolean rt = false;
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.isDirectory()) {
                File currentDB = c.getDatabasePath(DB_NAME);
                File backupDB = new File(sd, DB_NAME);
                Log.i(TAG, currentDB.toString() + ", " + backupDB.toString());
                
                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        // Copies src.size() bytes from position 0, so the backup matches the
                        // file's size when the copy began.
                        dst.transferFrom(src, 0, src.size());
                    }
                    rt = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }
    /**
     * The reverse of exportTo: writes the backup over the file the helper opens, with the same
     * true/false rules.
     */
    public static boolean importFrom(Context c) {
        boolean rt = false;
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.isDirectory()) {
                File currentDB = c.getDatabasePath(DB_NAME);
                File backupDB = new File(sd, DB_NAME);
                if (backupDB.exists()) {
                    try (FileChannel src = new FileInputStream(backupDB).getChannel();
                         FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                    rt = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }
    
    /**
     * Checks only that the backup file exists, not whether storage is a directory or readable.
     */
    public static boolean importable() {
    	File sd = Environment.getExternalStorageDirectory();
        File backupDB = new File(sd, DB_NAME);
        if (backupDB.exists()) {
        	return true;
        }
        return false;
    }
	
	/**
	 * SQLiteOpenHelper calls onCreate when the file has no tables yet, and onUpgrade when its
	 * stored version is below DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Builds all four tables for a fresh install.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(META_TABLE_CREATE);

			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE2_CREATE);
			db.execSQL(DATABASE3_CREATE);
			db.execSQL(DATABASE4_CREATE);
		}

		/**
		 * Only one branch runs per upgrade. Example: from version 10 the shortcut and history
		 * tables are dropped and rebuilt empty, while folder and mapping keep their rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String oldTable = "old" + TABLE_NAME;
			String convertColumns = "SELECT ";
			String convertNames = "(_id,widget,label,desc,icon,name,activity,package,rank,opt1,opt2) ";

			Log.i(TAG, "DB Upgrading from " + oldVersion + " to " + newVersion);
			
			// Renames the folder table, recreates it with the current columns, and copies the
			// eleven listed columns through SELECT *. That copy needs the old table to have
			// exactly those columns in that order; the copied rows take the defaults badge 1 and
			// ftype 0.
			if (oldVersion < 4) {
				String sql = "INSERT INTO " + TABLE_NAME + " " + convertNames + convertColumns
						+ "* FROM " + oldTable;
	
				Log.i(TAG, "Update database from version 2 to version 3");
	
				db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + oldTable);
				db.execSQL(DATABASE_CREATE);
	
				db.execSQL(sql);
				db.execSQL("DROP TABLE IF EXISTS " + oldTable);

				db.execSQL(DATABASE2_CREATE);
				db.execSQL(DATABASE3_CREATE);
				db.execSQL(DATABASE4_CREATE);
			} else if (oldVersion >= 4 && oldVersion <= 8) {
				db.execSQL("DROP TABLE IF EXISTS mapping");
				db.execSQL(DATABASE2_CREATE);
				db.execSQL(DATABASE3_CREATE);
				db.execSQL(DATABASE4_CREATE);
			} else if (oldVersion >= 9 && oldVersion <= 11) {
				db.execSQL("DROP TABLE IF EXISTS shortcut");
				db.execSQL("DROP TABLE IF EXISTS history");
				db.execSQL(DATABASE3_CREATE);
				db.execSQL(DATABASE4_CREATE);
			} 
		}
	}
}
