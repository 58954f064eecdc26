package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Stand-in for the device's media index (MediaStore files, authority "media"): the files of a
 * folder in an SQLite table with the columns the app reads, served for content://media/external/file
 * and .../file/<id>. It is not in the app's manifest: the start and the tests register it in
 * Robolectric's place (Robolectric.setupContentProvider) and hand it the folder with addFolder.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER)");
        return true;
    }

    /** Indexes each file of the folder as the device's media scanner would. */
    public void addFolder(File folder) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
            values.put("mime_type", URLConnection.guessContentTypeFromName(name));
            values.put("_size", file.length());
            values.put("date_added", file.lastModified() / 1000);
            mDatabase.insert(TABLE, null, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** content://media/external/file/<id> names one row. */
    private static boolean isSingle(Uri uri) {
        return uri.getPathSegments().size() > 2;
    }

    private static String where(Uri uri, String selection) {
        if (!isSingle(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isSingle(uri)) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }
}
