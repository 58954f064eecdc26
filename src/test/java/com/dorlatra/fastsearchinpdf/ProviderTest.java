/*
 * Exercises the app's content provider through the Robolectric ContentResolver, covering the
 * scanning-books and search tables, their row URIs and MIME types, and the rejection of unknown
 * URIs. It also checks the MySql helpers that write and read those tables. The count helper
 * queries a URI and closes the cursor, and book builds the values for a scanning-books row.
 */
package com.dorlatra.fastsearchinpdf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorlatra.fastsearchinpdf.db.MyProvider;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.BookModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ContentResolver mResolver = AppHost.context().getContentResolver();

    /**
     * Returns the number of rows a URI yields and closes the cursor itself, so no query made
     * through this helper leaves one open.
     */
    private int count(Uri uri) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The id column is always "7", yet the row URI with id 1 below finds the first insert. So row
     * URIs select by the table's own row number, not by this column.
     */
    private static ContentValues book(String data) {
        ContentValues values = new ContentValues();
        values.put("id", "7");
        values.put("title", "Title");
        values.put("data", data);
        return values;
    }

    @Test
    public void scannedBooksKeepEachPathOnceAndServeSingleRows() {
        assertNotNull(mResolver.insert(MyProvider.SCANNING_BOOKS_URI, book("/a.pdf")));
        // A second insert with the same data path returns null, so the table keeps each path only
        // once.
        assertNull(mResolver.insert(MyProvider.SCANNING_BOOKS_URI, book("/a.pdf")));
        // Inserting through a row URI with id 9 still adds a new row, which brings the count to 2.
        mResolver.insert(ContentUris.withAppendedId(MyProvider.SCANNING_BOOKS_URI, 9), book("/b.pdf"));
        assertEquals(2, count(MyProvider.SCANNING_BOOKS_URI));

        Uri first = ContentUris.withAppendedId(MyProvider.SCANNING_BOOKS_URI, 1);
        assertEquals(1, count(first));
        ContentValues title = new ContentValues();
        title.put("title", "New");
        assertEquals(1, mResolver.update(first, title, null, null));
        // The selection is combined with the row id. The title is now "New", so "title = ?" with
        // "Title" matches nothing and updates 0 rows. The deletes below likewise remove the row
        // only when the selection also holds.
        assertEquals(0, mResolver.update(first, title, "title = ?", new String[]{"Title"}));
        assertEquals(0, mResolver.delete(first, "title = ?", new String[]{"Title"}));
        assertEquals(1, mResolver.delete(first, "title = ?", new String[]{"New"}));
        assertEquals(1, count(MyProvider.SCANNING_BOOKS_URI));

        // Directory URIs report vnd.android.cursor.dir and row URIs report
        // vnd.android.cursor.item, each ending with the table's suffix.
        assertEquals("vnd.android.cursor.dir/vnd.dorlatra.all_SCANNING_BOOKS", mResolver.getType(MyProvider.SCANNING_BOOKS_URI));
        assertEquals("vnd.android.cursor.item/vnd.dorlatra.single_SCANNING_BOOKS", mResolver.getType(first));
    }

    @Test
    public void searchTableKeepsEachQueryOnce() {
        MySql.saveSearchQuery(AppHost.context(), "roses");
        // Saving the same query twice keeps one row, so three saves with two distinct queries
        // leave two rows.
        MySql.saveSearchQuery(AppHost.context(), "roses");
        MySql.saveSearchQuery(AppHost.context(), "sun");
        assertEquals(2, count(MyProvider.SEARCH_URI));
        Uri first = ContentUris.withAppendedId(MyProvider.SEARCH_URI, 1);
        ContentValues name = new ContentValues();
        name.put("name", "rose");
        assertEquals(1, mResolver.update(first, name, null, null));
        // A row-URI delete with no selection removes that row, after which the same URI counts
        // zero.
        assertEquals(1, mResolver.delete(first, null, null));
        assertEquals(0, count(first));
        assertEquals("vnd.android.cursor.dir/vnd.dorlatra.all_search", mResolver.getType(MyProvider.SEARCH_URI));
        assertEquals("vnd.android.cursor.item/vnd.dorlatra.single_search", mResolver.getType(first));
    }

    @Test
    public void unknownUrisThrow() {
        // "abc" is not a numeric row id, so the URI matches no pattern. Each of the five resolver
        // calls must throw IllegalArgumentException, and the fail message names the call that did
        // not.
        Uri unknown = Uri.parse("content://" + MyProvider.AUTHORITY + "/table_search/abc");
        for (int call = 0; call < 5; call++) {
            try {
                switch (call) {
                    case 0: mResolver.query(unknown, null, null, null, null); break;
                    case 1: mResolver.insert(unknown, new ContentValues()); break;
                    case 2: mResolver.update(unknown, new ContentValues(), null, null); break;
                    case 3: mResolver.delete(unknown, null, null); break;
                    default: mResolver.getType(unknown); break;
                }
                fail("call " + call);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void booksNotScannedLeaveOutEveryRecordedPathWhateverItsTitle() throws Exception {
        File first = folder.newFile("First.pdf");
        folder.newFile("Second.pdf");
        AppHost.setupMedia(folder.getRoot());
        BookModel recorded = new BookModel();
        recorded.setId("99");
        // The recorded title differs from the file name, so the single remaining book shows that
        // getNotScanningBooks excludes recorded books by path, not by title.
        recorded.setTitle("Renamed since");
        recorded.setData(first.getAbsolutePath());
        MySql.addScanningBook(AppHost.context(), recorded);

        List<BookModel> books = MySql.getNotScanningBooks(AppHost.context());
        assertEquals(1, books.size());
        assertEquals("Second", books.get(0).getTitle());

        // The number of close-guard errors must not grow across these calls, which is how the test
        // checks that getNotScanningBooks and getBookPath leave no cursor open.
        int open = ShadowCloseGuard.getErrors().size();
        MySql.getNotScanningBooks(AppHost.context());
        assertEquals(first.getAbsolutePath(), MySql.getBookPath(AppHost.context(), "First"));
        assertEquals("every cursor is closed", open, ShadowCloseGuard.getErrors().size());
    }
}
