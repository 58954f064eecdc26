/*
 * Drives the scanning flow under Robolectric. PDFs made by Pdfs in a temporary folder are handed
 * to AppHost.setupMedia, the main activity is launched and the started services are run. The tests
 * then check cover images, the Lucene index, the scanned-books table, toasts, the notification and
 * dialogs. setUp makes Lucene.pdf with text on pages 1 and 3 and a blank page 2, so indexed page
 * numbers can be checked. The last test holds the scan service inside a content observer to stop a
 * scan partway through.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.adapter.MultichoiseBookAdapter;
import com.dorlatra.fastsearchinpdf.db.MyProvider;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.BookModel;
import com.dorlatra.fastsearchinpdf.service.MyService;
import com.dorlatra.fastsearchinpdf.service.SetupService;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The three-page book from setUp; its middle page has no text.
     */
    private File mBook;

    @Before
    public void setUp() throws Exception {
        mBook = Pdfs.make(folder.newFile("Lucene.pdf"), "Lucene is a library.\nIt indexes text.", "", "Search is fast.");
    }

    @Test
    public void coversArePngsOfThePageOneAndExistingOnesStay() throws Exception {
        File other = Pdfs.make(folder.newFile("Other.pdf"), "Other book.");
        AppHost.setupMedia(folder.getRoot());
        File covers = RuntimeEnvironment.getApplication().getDir("covers", 0);
        // Writes a one-byte file where the other book's cover would go. After the services run it
        // must still hold that byte, so an existing cover is not redrawn.
        File otherCover = new File(covers, MyImageUtil.getBookFilename(other.getAbsolutePath()));
        Files.write(otherCover.toPath(), new byte[]{1});

        AppHost.launch();
        AppHost.runServices();

        // Covers are named by MyImageUtil.getBookFilename of the absolute path. The scanned book's
        // cover must be 160 by 200 pixels and not entirely white.
        Bitmap cover = BitmapFactory.decodeFile(new File(covers, MyImageUtil.getBookFilename(mBook.getAbsolutePath())).getPath());
        assertEquals(160, cover.getWidth());
        assertEquals(200, cover.getHeight());
        assertTrue("the text is drawn", hasInk(cover));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(otherCover.toPath()));
    }

    /**
     * Walks the rows top to bottom and returns at the first pixel that is not pure white, so any
     * drawn text makes it true and an all-white bitmap gives false.
     */
    private static boolean hasInk(Bitmap bmp) {
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scanIndexesParagraphsWithTheirPagesAndRecordsOnlyBooksWithText() throws Exception {
        // A one-page book with no text must produce the no-text error toast naming "Blank" and
        // must not be recorded as scanned.
        Pdfs.make(folder.newFile("Blank.pdf"), "");
        AppHost.setupMedia(folder.getRoot());
        Activity activity = AppHost.launch();
        Activity restarted = AppHost.scanAll();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.scanning_error) + "\n"
                + activity.getString(R.string.no_text_in_book) + "Blank"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.scanning_complete)));
        // The progress text stays at its last update, so the pattern accepts either 1 or 2 books
        // left and either book name.
        assertTrue(((TextView) activity.findViewById(R.id.progressText)).getText().toString()
                .matches("[12] books left\nScanning (Lucene|Blank)\n"));
        // 123456789 is the notification id checked here for the completion text and, in the stop
        // test, as the foreground notification id.
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456789);
        assertEquals(activity.getString(R.string.scanning_complete), shadowOf(done).getContentText());
        List<BookModel> scanned = MySql.getScanningBookList(activity);
        assertEquals(1, scanned.size());
        assertEquals(mBook.getAbsolutePath(), scanned.get(0).getData());

        IndexReader reader = IndexReader.open(FSDirectory.open(activity.getDir("index", 0)));
        List<String> docs = new ArrayList<String>();
        // Every indexed document must belong to the Lucene book and store its page. The blank page
        // 2 therefore yields no document, while page 3 still carries its real number.
        for (int i = 0; i < reader.maxDoc(); i++) {
            Document doc = reader.document(i);
            assertEquals("Lucene", doc.get("name"));
            assertEquals(mBook.getAbsolutePath(), doc.get("path"));
            docs.add(doc.get("page") + ":" + doc.get("contents"));
        }
        reader.close();
        // Each sentence is stored as a separate document without its final period, for example
        // "Lucene is a library." becomes "Lucene is a library".
        assertEquals("[1:Lucene is a library, 1:It indexes text, 3:Search is fast]", docs.toString());

        // Position 0 of the book filter is not a book, so the only scanned book sits at position 1
        // in the activity returned by scanAll.
        assertEquals("Lucene", ((Spinner) restarted.findViewById(R.id.spinnerFilteBook)).getItemAtPosition(1));
    }

    @Test
    public void addBooksDialogListsUnscannedBooksAndKeepsOpenWithNoneChosen() throws Exception {
        // Thirty empty files plus Lucene.pdf from setUp give 31 entries, so the dialog lists files
        // whatever their content.
        for (int i = 0; i < 30; i++) {
            folder.newFile("Book" + i + ".pdf");
        }
        AppHost.setupMedia(folder.getRoot());
        Activity activity = AppHost.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(31, list.getAdapter().getCount());

        // Confirming with nothing chosen shows the choose-books toast and leaves the dialog open.
        // Only SetupService has been started, and no scan service follows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.msg_choose_books), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(SetupService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull("no scan", shadowOf(activity).getNextStartedService());

        // The set is read before deselect-all and is empty afterwards, so getSelectedItems returns
        // the adapter's live selection rather than a snapshot.
        dialog.findViewById(R.id.selectAll).performClick();
        HashSet<BookModel> selected = ((MultichoiseBookAdapter) list.getAdapter()).getSelectedItems();
        assertEquals(31, selected.size());
        dialog.findViewById(R.id.deselectAll).performClick();
        assertTrue(selected.isEmpty());
        dialog.dismiss();

        // After dismissal, the scan menu item opens a new dialog. Once that is dismissed, the
        // voice button leaves a dialog showing.
        shadowOf(activity).clickMenuItem(R.id.menuSwitch);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.voiceButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stopEndsARunningScanAndTheScanMenuItemIsRefusedMeanwhile() throws Exception {
        Pdfs.make(folder.newFile("Second.pdf"), "Second book.");
        AppHost.setupMedia(folder.getRoot());
        final Activity activity = AppHost.launch();
        // The setup service is started and finished first, so the next service started is the scan
        // itself.
        AppHost.chooseAllBooks();
        AppHost.finish(AppHost.startNextService());

        final CountDownLatch recorded = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // A null handler makes onChange run on the thread that changed the table. The observer
        // signals that the first book was recorded, then holds the scan on that thread until
        // resume is counted down, so the scan pauses after one book while the test acts.
        activity.getContentResolver().registerContentObserver(MyProvider.SCANNING_BOOKS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                recorded.countDown();
                try {
                    // The wait is bounded at 30 seconds, so a broken test cannot hang the run.
                    resume.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        IntentService scan = AppHost.startNextService();
        assertEquals(123456789, shadowOf(scan).getLastForegroundNotificationId());
        assertTrue(recorded.await(30, TimeUnit.SECONDS));
        // One book is recorded and the scan is held inside the notification, so isScanning must be
        // true here.
        assertTrue(MyService.isScanning());

        // While a scan runs, the scan menu item is refused with the please-wait toast.
        shadowOf(activity).clickMenuItem(R.id.menuSwitch);
        assertEquals(activity.getString(R.string.please_wait_while_scaning_files), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.stopScan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stop is confirmed and pending main-thread work is run before the scan is released,
        // so the stop is in place when the scan resumes. The second book is then never recorded,
        // leaving one row and the stop-scan error toast.
        AppHost.idle();
        resume.countDown();
        AppHost.finish(scan);

        assertFalse(MyService.isScanning());
        assertEquals(1, MySql.getScanningBookList(activity).size());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.scanning_error) + "\n" + activity.getString(R.string.stop_scan)));
    }
}
