/*
 * A content provider over a local SQLite database with two tables, one for books saved as scanned
 * and one for search strings. A static UriMatcher maps each table path, and each table path
 * followed by a numeric id, to a code. Every CRUD method switches on that code to pick a table.
 * For id paths, query, update and delete also limit the rows to that _id. Writes notify observers
 * of the request URI, and query registers that URI on its cursor, so watchers of a table see
 * changes. The nested helper creates the tables and rebuilds them on upgrade.
 */
package com.dorlatra.fastsearchinpdf.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class MyProvider extends ContentProvider {

    private static final String TAG = "AppProvider";

    @Override
    public String getType(Uri uri) {

        String contentType;

        // Table paths give a dir type and id paths give an item type. Any other URI throws.
        switch (sUriMatcher.match(uri)) {
            case ALL_SCANNING_BOOKS:
                contentType = SCANNING_BOOKS_CONTENT_TYPE;
                break;
            case SINGLE_SCANNING_BOOKS:
                contentType = SINGLE_SCANNING_BOOKS_CONTENT_ITEM_TYPE;
                break;
            case ALL_SEARCH:
                contentType = SEARCH_CONTENT_TYPE;
                break;
            case SINGLE_SEARCH:
                contentType = SINGLE_SEARCH_CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return contentType;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {


        // Every matched case overwrites this default, and an unmatched URI throws before the
        // default is used.
        String tableName = TABLE_SCANNING_BOOKS;

        switch (sUriMatcher.match(uri)) {
            case ALL_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                // The "#" pattern lets only digits through, and the id is then joined into the
                // where clause. A given selection is ANDed with it, so "title = ?" on
                // table_scanning_books/5 becomes "title = ? AND _id = 5".
                String recId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = " + recId;
                } else {
                    selection += " AND " + _ID + " = " + recId;
                }
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                String idSearch = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection =  _ID + " = " + idSearch;
                } else {
                    selection += " AND " +_ID + " = " + idSearch;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }


        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // On a table path with a null selection, every row of that table is deleted.
        int cnt = db.delete(tableName, selection, selectionArgs);

        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);

        return cnt;
    }



    @Override
    public boolean onCreate() {
        Log.d(TAG, "on create DB");

        // Opening the helper only builds it. The database file is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabase = new AppDB(getContext());
        return true;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {



        Uri rowUri = null;

        if (values == null) {
            throw new NullPointerException();
        }

        String tableName;

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        // An id path inserts into the same table as its table path. The id in the URI is ignored,
        // and AUTOINCREMENT picks the new _id.
        switch (sUriMatcher.match(uri)) {

            case ALL_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);

        }
        // insert returns -1 when a UNIQUE column already holds the value, such as a repeated
        // search name or book path. No notification is sent in that case, and null is returned.
        long rowId = db.insert(tableName, null, values);

        if (rowId > 0) {

            // For example, row 7 in table_search gives CONTENT_URI plus table_search/7, which
            // sUriMatcher reads as SINGLE_SEARCH.
            rowUri = ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, tableName), rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            Log.i(TAG, "INSERTED");

        }else {
            Log.i(TAG, "NOT INSERTED");
        }

        return rowUri;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String tableName;
        switch (sUriMatcher.match(uri)) {

            case ALL_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                String id = uri.getLastPathSegment();
                // The builder puts this condition ahead of the caller's selection and joins the
                // two with AND.
                queryBuilder.appendWhere(_ID + " =" + id);
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                String idSearch = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + " =" + idSearch);
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        Log.i("query", tableName);
        if(selection != null && selectionArgs != null){
            Log.i("query", selection);
            Log.i("query", Arrays.toString(selectionArgs));
        }

        queryBuilder.setTables(tableName);

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the request URI, so a later notifyChange on that URI from insert,
        // update or delete tells its observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        String tableName;
        String id;

        // Id paths narrow the selection the same way delete does. A table path with no selection
        // updates every row.
        switch (sUriMatcher.match(uri)) {
            case ALL_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING_BOOKS:
                tableName = TABLE_SCANNING_BOOKS;
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = " + id;
                } else {
                    selection += " AND " + _ID + " = " + id;
                }
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                String idSearch = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection =  _ID + " = " + idSearch;
                } else {
                    selection += " AND " + _ID + " = " + idSearch;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int cnt = db.update(tableName, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    /**
     * If the stored schema version is below DATABASE_VERSION when the database is opened,
     * onUpgrade runs.
     */
    private static class AppDB extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "fastsearchinpdf";
        public static final int DATABASE_VERSION = 2;

        public AppDB(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {


            // Search strings are unique, so storing the same query twice fails at insert.
            // date_added is filled by SQLite when the row is created.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date_added DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + SEARCH_NAME + " VARCHAR UNIQUE);");

            // id holds the BookModel id as text, apart from the row key _id. data is unique, so
            // each file path has at most one row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCANNING_BOOKS + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ID + " VARCHAR,"
                    + DATA + " VARCHAR UNIQUE,"
                    + TITLE + " VARCHAR);");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all tables and creates them anew
            Log.d(TAG, "on upgrade table");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANNING_BOOKS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
            onCreate(db);

        }

    }

    /**
     * sUriMatcher returns codes 1 to 4, and NO_MATCH reaches the default branch of each switch.
     */
    public static final int ALL_SEARCH = 3;
    public static final int SINGLE_SEARCH = 4;
    static final String SEARCH_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dorlatra.all_search";
    static final String SINGLE_SEARCH_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorlatra.single_search";

    private static final String TABLE_SCANNING_BOOKS = "table_scanning_books";
    private static final String TABLE_SEARCH = "table_search";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String _ID = "_id";
    protected static final String ID = "id";
    protected static final String DATA = "data";
    protected static final String TITLE = "title";
    private static final String SEARCH_NAME = "name";

    private AppDB mDatabase;

    /**
     * Must equal the authority under which this provider is registered, or resolver calls with
     * these URIs will not reach it.
     */
    public static final String AUTHORITY = "com.dorlatra.fastsearchinpdf.db.sql.my_provider";

    public static final int ALL_SCANNING_BOOKS = 1;
    public static final int SINGLE_SCANNING_BOOKS = 2;
    static final String SCANNING_BOOKS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dorlatra.all_SCANNING_BOOKS";
    static final String SINGLE_SCANNING_BOOKS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorlatra.single_SCANNING_BOOKS";

    static {
        // "#" matches only a numeric segment, so a non-numeric id gets NO_MATCH and the method
        // throws.
        sUriMatcher.addURI( AUTHORITY, TABLE_SCANNING_BOOKS, ALL_SCANNING_BOOKS);
        sUriMatcher.addURI( AUTHORITY, TABLE_SCANNING_BOOKS + "/#", SINGLE_SCANNING_BOOKS);

        sUriMatcher.addURI( AUTHORITY, TABLE_SEARCH, ALL_SEARCH);
        sUriMatcher.addURI( AUTHORITY, TABLE_SEARCH + "/#", SINGLE_SEARCH);
    }



    /**
     * The trailing slash is kept, and insert adds the table name and new row id to build the
     * returned URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY	+ "/");

    /**
     * These two URIs match the table-level codes, so calls through them affect the whole table
     * unless a selection narrows them.
     */
    public static final Uri SCANNING_BOOKS_URI = Uri.parse("content://" + AUTHORITY	+ "/" +TABLE_SCANNING_BOOKS);
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY	+ "/" +TABLE_SEARCH);

}
