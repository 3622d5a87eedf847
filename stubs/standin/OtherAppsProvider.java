// Stand-in for other apps' content providers (not the real ones): the browser's bookmarks, the
// contacts provider and MediaStore images, for runs under Robolectric, which registers it per
// authority. It keeps the rows a run inserts, one table per authority and path, and answers
// queries with their projection, selection and order. A query of a path that got no rows finds
// none. A Uri ending in a number names the row with that _id, as insert returns it.
package standin;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class OtherAppsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		List<String> columns = columns(table);
		for (String key : values.keySet())
			if (!columns.contains(key))
				mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
		return ContentUris.withAppendedId(uri, mDb.insert(table, null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (columns(table).isEmpty())
			return new MatrixCursor(projection != null ? projection : new String[0]);
		String id = id(uri);
		if (id != null) {
			selection = "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = id;
			for (int i = 1; i < args.length; i++)
				args[i] = selectionArgs[i - 1];
			selectionArgs = args;
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads other apps' content");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads other apps' content");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The last path segment when it is a row id, else null. */
	private static String id(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && TextUtils.isDigitsOnly(last) ? last : null;
	}

	/** The quoted table name: the authority and the path, less a row id. */
	private static String table(Uri uri) {
		String path = uri.getPath();
		String id = id(uri);
		if (id != null)
			path = path.substring(0, path.length() - id.length() - 1);
		return "\"" + uri.getAuthority() + path + "\"";
	}

	private List<String> columns(String table) {
		List<String> columns = new ArrayList<String>();
		Cursor c = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			columns.add(c.getString(1));
		c.close();
		return columns;
	}
}
