/*
 * Unit checks for the MyUtils and MyImageUtil helpers under Robolectric. They cover formatting of
 * sizes, durations, dates and percentages, splitting of file paths, preference storage, opening a
 * PDF and restarting the app through intents, and cover loading with a fallback image. Each test
 * builds what it needs: a bare activity from Robolectric, a PDF from Pdfs, or a cover PNG written
 * where MyImageUtil looks for it.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorlatra.fastsearchinpdf.activity.MainActivity;
import com.dorlatra.fastsearchinpdf.settings.MyApp;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void formatsSizesTimesDatesPercentagesAndFileNames() {
        assertEquals("500 B", MyUtils.getFileSizeString(500));
        // Units step by 1024, with one decimal above bytes: 1536 / 1024 gives 1.5 KB.
        assertEquals("1.5 KB", MyUtils.getFileSizeString(1536));
        assertEquals("2.0 MB", MyUtils.getFileSizeString(2 * 1024 * 1024));
        // The long form gives mm:ss below an hour and hh:mm:ss from an hour up, so 3725 becomes
        // 01:02:05. Seconds given as the int 3600 come out as 60:00, with no hours field. From
        // strings, "125" becomes 2:05 with no leading zero, an empty string gives 00:00, and
        // "1:30" stays as it is.
        assertEquals("00:59", MyUtils.secondsToString(59L));
        assertEquals("01:02:05", MyUtils.secondsToString(3725L));
        assertEquals("2:05", MyUtils.secondsToString("125"));
        assertEquals("00:00", MyUtils.secondsToString(""));
        assertEquals("1:30", MyUtils.secondsToString("1:30"));
        assertEquals("60:00", MyUtils.secondsToString(3600));
        // stringToSeconds reverses the format: 2 * 60 + 5 = 125.
        assertEquals(125, MyUtils.stringToSeconds("2:05"));
        // 1 of 3 is 33.33 percent, reported as the whole number 33.
        assertEquals(33, MyUtils.getPercentage(1, 3));
        // The time argument is in seconds, not milliseconds.
        assertEquals("14 Nov 2023", MyUtils.getDateString(1699963200L, null));
        assertTrue(MyUtils.getDateNowString(null).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The dot in the directory "/a.b" does not disturb the split, because name, folder and
        // extension are taken around the file name's own dot.
        assertEquals("book", MyUtils.getFilename("/a.b/book.pdf"));
        assertEquals("/a.b", MyUtils.getFileDir("/a.b/book.pdf"));
        assertEquals("pdf", MyUtils.getFileFormat("/a.b/book.pdf"));
        // cleanFilename drops the slash.
        assertEquals("ab", MyUtils.cleanFilename("a/b"));
        // A cover's file name is "book_" plus the path's hashCode plus ".png", so a cover is found
        // from the book path alone.
        assertEquals("book_" + "/a/book.pdf".hashCode() + ".png", MyImageUtil.getBookFilename("/a/book.pdf"));
    }

    @Test
    public void globalPreferencesAreSharedAndActivityOnesAreNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Global and activity preferences are separate stores. The same key keeps both values, and
        // an int put on the activity reads as the default 0 globally.
        MyUtils.putGlobalPrefString(activity, "key", "global");
        MyUtils.putPrefString(activity, "key", "own");
        MyUtils.putPrefInt(activity, "number", 5);
        assertEquals("global", MyUtils.getGlobalPrefString(AppHost.context(), "key", null));
        assertEquals("own", MyUtils.getPrefString(activity, "key", null));
        assertEquals(5, MyUtils.getPrefInt(activity, "number", 0));
        assertEquals(0, MyUtils.getGlobalPrefInt(activity, "number", 0));
    }

    @Test
    public void openingAPdfByPathStartsTheReaderOrSaysItIsMissing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File book = Pdfs.make(folder.newFile("Book.pdf"), "Text.");
        // For an existing file, openPdf starts an intent carrying the path and page as strings.
        // For a missing file it starts nothing and shows the book-not-found toast.
        MyUtils.openPdf(activity, book.getAbsolutePath(), "2");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(book.getAbsolutePath(), intent.getStringExtra("fileName"));
        assertEquals("2", intent.getStringExtra("page"));

        MyUtils.openPdf(activity, new File(folder.getRoot(), "gone.pdf").getPath(), "1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_book_not_found), ShadowToast.getTextOfLatestToast());

        // restartApplication starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        MyUtils.restartApplication(activity);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void coversLoadThroughPicassoElseTheDefaultImageShows() throws Exception {
        MyImageUtil images = MyApp.getInstance().getMyImageUtil();
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Writes a red 10 by 10 PNG at the place getFileCovers gives for the cover of
        // "/a/Book.pdf".
        try (FileOutputStream out = new FileOutputStream(images.getFileCovers(MyImageUtil.getBookFilename("/a/Book.pdf")))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView cover = new ImageView(AppHost.context());
        images.loadImageLocal("/a/Book.pdf", cover);
        // Picasso decodes off the main thread and delivers on it. The loop therefore idles the
        // main looper and sleeps in 10 ms steps, up to 500 times, until a drawable appears.
        for (int i = 0; i < 500 && cover.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(Color.RED, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5));

        ImageView missing = new ImageView(AppHost.context());
        images.loadImageLocal("/a/Other.pdf", missing);
        // With no cover file, the default image is set without waiting, and it is 200 pixels high.
        assertEquals(200, ((BitmapDrawable) missing.getDrawable()).getBitmap().getHeight());
    }
}
