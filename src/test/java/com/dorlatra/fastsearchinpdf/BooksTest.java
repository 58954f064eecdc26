/*
 * Robolectric tests of the books page over a temporary folder that holds two PDFs and a text file,
 * indexed through AppHost. setUp launches the app, dismisses the dialog the launch opens and
 * switches to the books page, keeping its ListView in mList. The helpers tap rows, pick long-press
 * menu items and press OK. media reads one column of one row of the media index by id, so the
 * tests check both the screen and the index.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.activity.BaseActivity;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.service.MyService;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File mGarden;
    private File mLucene;
    private Activity mMain;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // The tests expect Gardening at id 1 and Lucene at id 2 in the media index.
        mGarden = Pdfs.make(folder.newFile("Gardening.pdf"), "Roses need sun.");
        mLucene = Pdfs.make(folder.newFile("Lucene.pdf"), "Lucene.");
        // A non-PDF file, left out by the page's MIME type test, so the list counts 2.
        folder.newFile("notes.txt");
        AppHost.setupMedia(folder.getRoot());
        mMain = AppHost.launch();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(mMain).clickMenuItem(R.id.menuBooks);
        AppHost.idle();
        mList = (ListView) mMain.getFragmentManager().findFragmentById(R.id.main).getView();
    }

    private Intent tap(int position) {
        mList.performItemClick(null, position, 0);
        return shadowOf(mMain).getNextStartedActivity();
    }

    private AlertDialog longPress(int position, int item) {
        // The listener is called directly, then the chosen row of the long-press menu is clicked
        // (item 0 Rename, 1 Delete), and the dialog that then opens is returned.
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, position, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private String media(String column, int id) {
        Cursor c = mMain.getContentResolver().query(MediaStore.Files.getContentUri("external", id), null, null, null, null);
        // null when no row has this id, as after a delete.
        return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
    }

    @Test
    public void listsThePdfsAndOpensATappedOneInTheReaderUnlessAScanRuns() throws Exception {
        assertEquals(2, mList.getCount());
        View row = mList.getAdapter().getView(0, null, mList);
        assertEquals("Gardening", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(MyUtils.getFileSizeString(mGarden.length()), ((TextView) row.findViewById(R.id.size)).getText().toString());

        Intent intent = tap(0);
        assertEquals(ReaderWithControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mGarden.getAbsolutePath(), intent.getStringExtra("fileName"));
        assertEquals("1", intent.getStringExtra("page"));

        // The scan's running flag is set by reflection to act as if a scan were in progress, and
        // reset in finally so later tests see it clear.
        AtomicBoolean scanning = ReflectionHelpers.getStaticField(MyService.class, "mIsInProccess");
        scanning.set(true);
        try {
            // While it is set, a tap starts nothing and only shows the wait message.
            assertEquals(null, tap(0));
            assertEquals(mMain.getString(R.string.please_wait_while_scaning_files), ShadowToast.getTextOfLatestToast());
        } finally {
            scanning.set(false);
        }
    }

    @Test
    public void withTheReaderSettingOffATappedBookGoesToAnExternalViewerWhenOneExists() {
        // With the flag off, a book opens externally only when some activity resolves its view
        // intent. One is registered for Gardening's file only, so tap(1) on Lucene falls back to
        // the built-in reader.
        BaseActivity.isOpenBookBuildInReader = false;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mGarden), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(view, viewer);

        Intent intent = tap(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(mGarden), intent.getData());
        assertEquals(ReaderWithControllerActivity.class.getName(), tap(1).getComponent().getClassName());
    }

    @Test
    public void renameChangesTheTitleAndOptionallyTheFile() {
        // longPress(0, 0) renames row 0, Gardening; the file name field shows the name without
        // .pdf.
        View form = ((ShadowAlertDialog) shadowOf(longPress(0, 0))).getView();
        assertEquals("Gardening", ((EditText) form.findViewById(R.id.fileName)).getText().toString());
        ((EditText) form.findViewById(R.id.title)).setText("Roses");
        ((EditText) form.findViewById(R.id.fileName)).setText("roses");
        ((CheckBox) form.findViewById(R.id.checkbox)).setChecked(true);
        ok((AlertDialog) ShadowDialog.getLatestDialog());

        // With the checkbox on, the file is renamed too: the field's "roses" becomes roses.pdf in
        // the same folder, and id 1 keeps its row with the new title and path.
        File renamed = new File(folder.getRoot(), "roses.pdf");
        assertTrue(renamed.exists());
        assertFalse(mGarden.exists());
        assertEquals("Roses", media("title", 1));
        assertEquals(renamed.getAbsolutePath(), media("_data", 1));
        assertTrue(MyUtils.getGlobalPrefBoolean(mMain, Constant.CHECKBOX_FILENAME, false));

        // The list is now sorted Lucene, Roses, so row 0 is Lucene, and the checkbox comes back
        // checked from the stored preference.
        form = ((ShadowAlertDialog) shadowOf(longPress(0, 0))).getView();
        assertEquals("Lucene", ((EditText) form.findViewById(R.id.title)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.checkbox)).isChecked());
        ((EditText) form.findViewById(R.id.title)).setText("Search");
        ((CheckBox) form.findViewById(R.id.checkbox)).setChecked(false);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        // With the checkbox off only the title changes and the file stays; the re-sorted list is
        // Roses, Search, so Search is row 1.
        assertEquals("Search", media("title", 2));
        assertTrue(mLucene.exists());
        assertEquals("Search", ((Cursor) mList.getItemAtPosition(1)).getString(1));
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() {
        // Row 1 of Gardening, Lucene is Lucene; item 1 is Delete.
        ok(longPress(1, 1));
        assertFalse(mLucene.exists());
        assertEquals(null, media("title", 2));
        assertEquals(1, mList.getCount());
    }

    @Test
    public void filterNarrowsTheListAndAnEmptyTextRestoresIt() {
        // "uce" binds as "%uce%" and keeps only Lucene; "" binds as "%%" and brings both back,
        // with Gardening first by title.
        for (String text : new String[]{"uce", ""}) {
            shadowOf(mMain).clickMenuItem(R.id.menuSwitch);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(text);
            ok(dialog);
            assertEquals(text.isEmpty() ? 2 : 1, mList.getCount());
        }
        assertEquals("Gardening", ((Cursor) mList.getItemAtPosition(0)).getString(1));
    }

    @Test
    public void renameAndRemoveRulesAndOpeningByTitleWhenThePathIsGone() throws Exception {
        // Renaming to a file name already taken keeps both files: the new path gets Lucene_ and
        // digits before .pdf.
        assertTrue(MySql.renameMedia(mMain, "1", "Garden", "Lucene", mGarden.getAbsolutePath(), true));
        String path = media("_data", 1);
        assertTrue(path, path.matches(".*/Lucene_\\d+\\.pdf") && new File(path).exists() && mLucene.exists());

        // A path that no longer exists makes both rename and remove return false and leaves the
        // row as it was.
        assertFalse(MySql.renameMedia(mMain, "1", "Other", "other", mGarden.getAbsolutePath(), true));
        assertEquals("Garden", media("title", 1));
        assertFalse(MySql.removeMedia(mMain, "1", mGarden.getAbsolutePath()));
        assertEquals("Garden", media("title", 1));

        // openPdf and openPdfSearch find the book by title when the given path is gone and open
        // its current path; a title that no row has, Gardening here, shows the not-found message.
        MyUtils.openPdf(mMain, "Garden", mGarden.getAbsolutePath(), "1");
        assertEquals(path, shadowOf(mMain).getNextStartedActivity().getStringExtra("fileName"));
        MyUtils.openPdfSearch(mMain, "Garden", mGarden.getAbsolutePath(), "3", "q");
        assertEquals(path, shadowOf(mMain).getNextStartedActivity().getStringExtra("fileName"));
        MyUtils.openPdf(mMain, "Gardening", mGarden.getAbsolutePath(), "1");
        assertEquals(mMain.getString(R.string.msg_book_not_found), ShadowToast.getTextOfLatestToast());
    }
}
